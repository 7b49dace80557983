package com.torvabex.torvabex.utils.fcm

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * TorvabexFirebaseMessagingService class for handling FCM
 */
class TorvabexFirebaseMessagingService : TorvabexFcmNotificationListener() {

    //Register the push token
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Every refreshed token is sent to the server right away.
        FCMTokenRegistration.handleRegistration(token, applicationContext)
        Log.e("NEW_TOKEN", "Push token refreshed")
    }

    //Receive FCM Message
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The listener it extends turns the data payload into a notification.
        super.onMessageReceived(remoteMessage)
    }

}
