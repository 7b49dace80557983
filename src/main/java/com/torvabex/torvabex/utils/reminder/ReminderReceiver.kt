package com.torvabex.torvabex.utils.reminder

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.TaskStackBuilder

import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.utils.fcm.Constants
import com.torvabex.torvabex.utils.fcm.TorvabexFcmNotificationListener

/**
 * Receives the alarm set by Reminder and posts the favourite reminder; a tap opens MainActivity on
 * the favourites screen.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(Reminder.EXTRA_ID, 0)
        val title = intent.getStringExtra(Reminder.EXTRA_TITLE)
        val text = intent.getStringExtra(Reminder.EXTRA_TEXT)

        val notifyUIBuilder = TaskStackBuilder.create(context)
        notifyUIBuilder.addParentStack(MainActivity::class.java)
        val resultIntent = Intent(context, MainActivity::class.java)
        resultIntent.putExtra(Constants.NOTIFICATION_ACTION_FAVOURITE, true)
        notifyUIBuilder.addNextIntent(resultIntent)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = notifyUIBuilder.getPendingIntent(id, flags)

        // Same channel as the push notifications; the tag keeps reminder ids apart from theirs.
        TorvabexFcmNotificationListener.post(context, TAG, id, title, text, pendingIntent)
    }

    companion object {
        private const val TAG = "reminder"
    }
}
