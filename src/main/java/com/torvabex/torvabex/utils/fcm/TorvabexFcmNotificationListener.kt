/*
 * Turns each incoming FCM data message into a system notification that opens MainActivity.
 * onMessageReceived copies the data map into a Bundle. handleMessage picks the title, body and an
 * intent-extra key from the "type" field, then post builds and shows the notification. The
 * companion's notificationId counter is shared by every instance in the process. Each notification
 * takes the next value, which keeps notifications separate and also gives each result intent a
 * distinct action string.
 */
package com.torvabex.torvabex.utils.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.torvabex.torvabex.R
import com.torvabex.torvabex.screens.main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class TorvabexFcmNotificationListener : FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Copy the data payload into a bundle
        val payload = Bundle()
        // A message with no data gives an empty bundle. That bundle still produces a notification
        // with the default title, body and action.
        for ((key, value) in message.data) {
            payload.putString(key, value)
        }

        handleMessage(payload)
    }

    companion object {
        /**
         * The counter lives only in memory, so it starts again at 426 in a new process. The first
         * notification uses 426, the next 427, and so on.
         */
        private var notificationId = 426

        /**
         * Posts a notification on channel "1", which it creates on Android O and later; the tag
         * and id tell the notification apart from others.
         */
        fun post(context: Context, tag: String?, id: Int, title: String?, text: String?, contentIntent: PendingIntent?) {
            // The builder's channel id "1" must match the channel created below, otherwise the
            // notification has no channel on Android O and later.
            val summaryBuilder = NotificationCompat.Builder(context, "1")
                .setContentTitle(title).setContentText(text)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_launcher)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setChannelId("1")
            summaryBuilder.setContentIntent(contentIntent)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android O onwards. Creating a channel that already exists
            // on every post does not reset the importance the user has chosen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "1",
                    "Picasso Notification Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
            // With a null tag, only the id tells notifications apart, so reusing an id would
            // replace the earlier notification.
            notificationManager.notify(tag, id, summaryBuilder.build())
        }
    }

    /**
     * Shows a notification whose title, message and action depend on the payload type.
     */
    private fun handleMessage(data: Bundle?) {

        if (data != null) {
            val notifyUIBuilder = TaskStackBuilder.create(this)
            // This adds MainActivity's declared parent activities under it, so Back from the
            // opened screen walks that stack.
            notifyUIBuilder.addParentStack(MainActivity::class.java)
            val resultIntent = Intent(applicationContext, MainActivity::class.java)
            // Distinct action per notification
            resultIntent.action = "dummy_action_" + notificationId
            //Notification Details
            val notificationMessage: String
            val title: String
            val action: String
            // A missing or unknown type falls into else. For example, type "4" gets the default
            // title, body and action.
            when (data.getString("type")) {
                "1" ->  // Feedback
                {
                    title = Constants.NOTIFICATION_TITLE_FEEDBACK
                    // In every branch, an "alert" value in the payload overrides the fixed body
                    // text.
                    notificationMessage =
                        data.getString("alert") ?: Constants.NOTIFICATION_MESSAGE_FEEDBACK
                    action = Constants.NOTIFICATION_ACTION_FEEDBACK
                }
                "2" ->  // Volunteer
                {
                    title = Constants.NOTIFICATION_TITLE_VOLUNTEER
                    notificationMessage =
                        data.getString("alert") ?: Constants.NOTIFICATION_MESSAGE_VOLUNTEER
                    action = Constants.NOTIFICATION_ACTION_VOLUNTEER
                }
                "3" ->  // Attendees
                {
                    title = Constants.NOTIFICATION_TITLE_ATTENDEES
                    notificationMessage =
                        data.getString("alert") ?: Constants.NOTIFICATION_MESSAGE_ATTENDEES
                    action = Constants.NOTIFICATION_ACTION_ATTENDEES
                }
                else -> {
                    title = Constants.NOTIFICATION_TITLE_DEFAULT
                    notificationMessage =
                        data.getString("alert") ?: Constants.NOTIFICATION_MESSAGE_DEFAULT
                    action = Constants.NOTIFICATION_ACTION_DEFAULT
                }
            }
            // The action constant is used as an extra key set to true. For example, type "2" puts
            // "volunteer" = true on the intent.
            resultIntent.putExtra(action, true)
            notifyUIBuilder.addNextIntent(resultIntent)
            // Request code 0 is shared by all notifications, so only the distinct action keeps
            // their PendingIntents apart. FLAG_UPDATE_CURRENT would otherwise overwrite the extras
            // of a matching intent.
            val contentIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notifyUIBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                notifyUIBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            }


            // The post-increment uses the current id and then advances the counter. This keeps the
            // notification id in step with the action string built above.
            post(applicationContext, null, notificationId++, title, notificationMessage, contentIntent)
        }
    }
}
