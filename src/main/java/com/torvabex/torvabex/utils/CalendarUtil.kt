/*
 * Writes presentations into the device calendar through the CalendarContract provider.
 * addPresentationToCalendar inserts a one-hour event into the calendar chosen by getCalendarId and
 * returns its event id. removePresentationFromCalendar and setReminder then use that id, the first
 * to delete the event and the second to attach an alert. Exceptions are caught and printed, and
 * the insert reports failure as -1.
 */
package com.torvabex.torvabex.utils

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.util.Log

object CalendarUtil {
    val TAG = "CalendarUtil"


    /**
     * Returns the new event id, or -1 when the insert yields no URI or any step throws.
     */
    fun addPresentationToCalendar(context: Context,title : String, startTime : String?,roomName : String): Long{
        val startCalendar = DateUtil.getCalendarFromDateTimeString(startTime ?: "")
        var calEventId: Long = -1
        try {
            val cr = context.contentResolver
            val eventValues = ContentValues()
            eventValues.put(CalendarContract.Events.DTSTART,startCalendar.timeInMillis)
            // Events always last one hour.
            eventValues.put(CalendarContract.Events.DTEND, startCalendar.timeInMillis + DateUtils.HOUR_IN_MILLIS)
            eventValues.put(CalendarContract.Events.TITLE, title)
            eventValues.put(CalendarContract.Events.CALENDAR_ID, getCalendarId(context))
            eventValues.put(CalendarContract.Events.EVENT_LOCATION, roomName)
            // The time zone comes from the parsed start calendar, so DTSTART and DTEND are read in
            // that zone.
            eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, startCalendar.timeZone.id)
            val event = cr.insert(CalendarContract.Events.CONTENT_URI, eventValues) ?: return -1


            // parseId reads the last path segment of the returned URI, so an event URI ending in
            // /42 gives 42.
            calEventId = ContentUris.parseId(event)

        }catch (e : Exception){
            e.printStackTrace()
        }
        return calEventId
    }


    /**
     * calendarId is appended to the Events URI, so it must be an event id such as the value
     * returned by addPresentationToCalendar.
     */
    fun removePresentationFromCalendar(context: Context, calendarId : Long){

        try {
            val cr = context.contentResolver
            val deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarId)
            // With no selection, only the row named by the URI is deleted, and rows is 0 when no
            // such event exists.
            val rows = cr.delete(deleteUri, null, null)
            Log.i(TAG, "Deleted $rows calendar entry.")

        }catch (e: Exception){
            e.printStackTrace()
        }

    }


    /**
     * Adds an alert reminder minutesBefore the event's start. It then reads back the event's
     * reminders and prints the first one's minutes, so 15 prints "calendar15".
     */
    fun setReminder(cr: ContentResolver,
                    eventID: Long, minutesBefore: Int
    ) {
        try {
            val values = ContentValues()
            values.put(CalendarContract.Reminders.MINUTES, minutesBefore)
            values.put(CalendarContract.Reminders.EVENT_ID, eventID)
            values.put(CalendarContract.Reminders.METHOD,
                    CalendarContract.Reminders.METHOD_ALERT)

            cr.insert(
                    CalendarContract.Reminders.CONTENT_URI, values)
            // Check if reminder is set or not

            val c = CalendarContract.Reminders.query(cr,
                    eventID, arrayOf(CalendarContract.Reminders.MINUTES))
            if (c.moveToFirst()) {

                val times = ("calendar"
                        + c.getInt(c.getColumnIndex("minutes")))
                println(times)
            }
            c.close()
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Gets the id of the primary calendar (or else the last listed one, or 1 if there are none) to be used on appending presentations to calendar
     */
    @SuppressLint("MissingPermission")
    private fun getCalendarId(context: Context): Int{
        val contentResolver = context.contentResolver
        val uri = CalendarContract.Calendars.CONTENT_URI
        val selection = null
        val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.IS_PRIMARY)
        val cursor = contentResolver.query(uri, projection, selection, null, null)

        // Stays 1 when the query returns null or no rows.
        var finalID : Long = 1

        if (cursor?.moveToFirst() == true) {
            var calName: String
            var calID: Long = 0
            var primary: String

            // Columns are looked up by position in projection: 2 is the display name, 0 the id and
            // 4 the primary flag.
            val nameCol = cursor.getColumnIndex(projection[2])
            val idcol = cursor.getColumnIndex(projection[0])

            val primaryCol = cursor.getColumnIndex(projection[4])

            do {
                calName =  cursor.getString(nameCol)
                calID =  cursor.getLong(idcol)
                primary = cursor.getString(primaryCol)
                // The flag is read as text, and only "1" marks the primary calendar.
                if(primary =="1"){
                    finalID = calID
                    break
                }
                // Each calendar passed over is logged at error level.
                Log.e("Calendar Id : ",""+calID+" : "+calName+" : "+primary)
            } while (cursor.moveToNext())

            // calID holds the primary's id after a break, or the last row's id once the loop ends.
            finalID = calID

        }
        cursor?.close()

        // Narrowed to Int because that is the type placed in CALENDAR_ID.
        return finalID.toInt()
    }
}
