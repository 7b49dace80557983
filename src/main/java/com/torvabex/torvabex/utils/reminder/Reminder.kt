package com.torvabex.torvabex.utils.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.AlarmManagerCompat

import com.torvabex.torvabex.TorvabexApplication

/**
 * Schedules and cancels the favourite reminders. The presentation id is the request code, so
 * cancelAlarm finds the PendingIntent that remind created for the same presentation.
 */
object Reminder {

    const val EXTRA_TITLE = "reminder_title"
    const val EXTRA_TEXT = "reminder_text"
    const val EXTRA_ID = "reminder_id"

    /**
     * Sets an alarm at timeInMillis that posts a notification with the given title and text.
     * Callers check that the start is at least 15 minutes away.
     */
    fun remind(timeInMillis: Long, title: String, text: String, id: Int) {
        val context = TorvabexApplication.applicationContext as Context
        val intent = Intent(context, ReminderReceiver::class.java)
        intent.putExtra(EXTRA_TITLE, title)
        intent.putExtra(EXTRA_TEXT, text)
        intent.putExtra(EXTRA_ID, id)
        val pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags(PendingIntent.FLAG_UPDATE_CURRENT))

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Exact alarms need the user's permission from Android S; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
        } else {
            AlarmManagerCompat.setExact(alarmManager, AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
        }
    }

    fun cancelAlarm(id: Int) {
        val context = TorvabexApplication.applicationContext as Context
        val intent = Intent(context, ReminderReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags(PendingIntent.FLAG_NO_CREATE))
        if (pendingIntent != null) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    private fun flags(flag: Int): Int {
        // FLAG_IMMUTABLE exists only from API 23 and is required from API 31.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flag or PendingIntent.FLAG_IMMUTABLE else flag
    }
}
