/*
 * Turns stored yyyy-MM-dd HH:mm:ss strings, read as America/Boise wall clock time, into display
 * text, epoch millis, Date and Calendar values, and builds date strings from calendar fields or
 * the current time. Every formatter uses the Boise zone, so output shows Boise time whatever the
 * device zone. Bad input is handled per method: some throw ParseException, some return N/A for
 * null or empty text, and others fall back to the current instant or return the input.
 */
package com.torvabex.torvabex.utils

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {
    /**
     * Shared by every parse in this object. Stored timestamps are conference (America/Boise) wall
     * clock times, as the formatters below print them.
     */
    val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Boise") }

    @Throws(ParseException::class)
    fun getFormattedDate(stringDate: String): String {
        // Parsing and printing in one zone keeps the wall clock unchanged, so a stored 13:05:00
        // ends in two spaces and 1:05 PM.
        val date = sdf.parse(stringDate)
        val dateFormat = SimpleDateFormat("EEE, MMM dd  h:mm a", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("America/Boise")
        return dateFormat.format(date)

    }

    @Throws(ParseException::class)
    fun getFormattedDateForSchedule(stringDate: String): String {
        val date = sdf.parse(stringDate)
        val dateFormat = SimpleDateFormat("EEE, MMM d", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("America/Boise")
        return dateFormat.format(date)

    }

    fun getFormattedHourFromDate(stringDate: String?): String? {
        if (stringDate != null && stringDate != "") {
            // Only null or empty input gets N/A; any other text sdf cannot read makes parse throw
            // ParseException out of this method.
            val date = sdf.parse(stringDate)
            val dateFormat = SimpleDateFormat("h:mm a", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("America/Boise")

            val s = dateFormat.format(date)
            // Cuts off the two-letter marker but keeps the space before it, then appends the
            // dotted form, so 1:05 PM becomes 1:05 p.m.; any marker other than PM counts as a.m.
            var formattedHour = s.substring(0, s.length - 2)
            formattedHour += if (s.substring(s.length - 2, s.length) == "PM") "p.m." else "a.m."

            return formattedHour
        } else {
            return "N/A"
        }
    }

    fun getHourFromDate(stringDate: String): String {
        // Keeps the first 16 characters, the date plus hours and minutes without seconds, so input
        // ending 13:05:00 ends in 13:05; shorter text throws StringIndexOutOfBoundsException.
        return stringDate.substring(0, 16)
    }

    fun getFormattedDayFromDate(stringDate: String?): String {
        if (stringDate != null && stringDate != "") {

            val date = sdf.parse(stringDate)
            val dateFormat = SimpleDateFormat("EEE, MMM dd", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("America/Boise")

            return dateFormat.format(date)
        } else {
            return "N/A"
        }
    }

    fun getDayFromDate(stringDate: String?): String? {
        if (stringDate == null) {
            return ""
        }
        // The first 10 characters are the yyyy-MM-dd part; null gives an empty string rather than
        // N/A, and shorter text throws.
        return stringDate.substring(0, 10)
    }


    @Throws(ParseException::class)
    fun getMillisFromDate(stringDate: String): Long {
        val date = sdf.parse(stringDate)
        return date.time
    }


    fun getFormattedDayFromCalendar(year: Int, month: Int, day: Int): String {
        // Month 8 with day 5 gives the suffix -09-05, and month 11 with day 31 gives -12-31; the
        // year is printed unpadded.
        val sMonth = (month + 1).toString()
        val sDay = day.toString()
        // month is zero-based, so single-digit months are those up to index 8
        return year.toString() + "-" + (if (month <= 8) "0" + (month + 1) else sMonth) + "-" + if (day <= 9) "0$day" else sDay
    }


    fun dateFromPlenaryString(stringDate: String?): Date {

        return try {
            if (stringDate != null && stringDate != "") {

                // Parses in the Boise zone, as sdf does. Empty, null or unparseable input yields
                // the current instant instead of failing.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone("America/Boise")

                val date: Date = dateFormat.parse(stringDate)
                date

            } else {
                Date()
            }

        } catch (e: Exception) {
            Log.e("ConvertISODateToTime", "Invalid date format.")
            e.printStackTrace()
            return Date()
        }


    }

    fun convertISODateToTime(isoDate: String?): String? {

        return try {
            if (isoDate != null && isoDate != "") {

                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone("America/Boise")

                val date = dateFormat.parse(isoDate)
                // applyPattern keeps the Boise zone, so 13:05:00 prints as the zero-padded 01:05
                // PM in the default locale; a parse failure returns the input unchanged.
                dateFormat.applyPattern("hh:mm aa")

                dateFormat.format(date)
            } else {
                "N/A"
            }

        } catch (e: Exception) {
            Log.e("ConvertISODateToTime", "Invalid date format.")
            e.printStackTrace()
            return isoDate
        }

    }


    fun convertISODateToDay(isoDate: String?): String? {

        return try {
            if (isoDate != null && isoDate != "") {

                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone("America/Boise")

                // parse reads only a leading yyyy-MM-dd, so a full timestamp is accepted too and
                // its time ignored.
                val date = dateFormat.parse(isoDate)
                dateFormat.applyPattern("EEE, MMM d")

                dateFormat.format(date)
            } else {
                "N/A"
            }

        } catch (e: Exception) {
            Log.e("ConvertISODate", "Invalid date format.")
            e.printStackTrace()
            return isoDate
        }

    }


    fun getCurrentDate(): String {
        // Today's date on the Boise calendar, in the same form as getDayFromDate output, so the
        // two compare as strings.
        val currentDate = Calendar.getInstance(Locale.getDefault()).time
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        sdf.timeZone = TimeZone.getTimeZone("America/Boise")
        return sdf.format(currentDate)
    }

    fun getCurrentTime(): String {
        val currentDate = Calendar.getInstance(Locale.getDefault()).time
        // Fixed-width, zero-padded fields let this string be compared with stored timestamps as
        // text in time order.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("America/Boise")

        return sdf.format(currentDate)
    }

    fun getCalendarFromDateTimeString(text: String?): Calendar {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("America/Boise")
        // Calendar.getInstance uses the device zone, so fields read from the result show the
        // parsed Boise instant in local time.
        val calendar = Calendar.getInstance()

        try {
            // A null text becomes "", which fails to parse and goes to the catch, leaving the
            // current instant, as dateFromPlenaryString does.
            calendar.time = sdf.parse(text ?: "")
        } catch (e: ParseException) {
            e.printStackTrace()
            calendar.time = Date()
        }

        return calendar
    }


    fun getCalendarFromDateString(text: String?): Calendar {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("America/Boise")
        val calendar = Calendar.getInstance()
        try {
            // A full timestamp also parses here because only the leading date is read; the result
            // is Boise midnight of that date.
            calendar.time = sdf.parse(text ?: "")
        } catch (e: ParseException) {
            e.printStackTrace()
            calendar.time = Date()
        }

        return calendar
    }

    /**
     * A positive result means d1 is later; a null argument counts as epoch instant 0, and the
     * result is never null despite the nullable type.
     */
    fun compareTimes(d1: Date?, d2: Date?): Int? {
        // Clamp the millisecond difference so that its sign survives the conversion to Int
        return ((d1?.time ?: 0) - (d2?.time ?: 0))
            .coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }
}
