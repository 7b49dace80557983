package com.torvabex.torvabex.utils.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.torvabex.torvabex.R
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.utils.fcm.Constants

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

        // Same channel as the push notifications
        val builder = NotificationCompat.Builder(context, "1")
            .setContentTitle(title).setContentText(text)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setSmallIcon(R.drawable.ic_launcher)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setChannelId("1")
        builder.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "1",
                "Picasso Notification Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        // The tag keeps reminder ids apart from the push notification ids.
        notificationManager.notify(TAG, id, builder.build())
    }

    companion object {
        private const val TAG = "reminder"
    }
}
