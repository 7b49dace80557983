/*
 * Sends this device's push token to the server, paired with the device's Android ID and the auth
 * token of the user stored in the local database. handleRegistration builds a Device, looks up the
 * auth token and subscribes to ApiService.addFcmId. The server's reply is ignored. Failures are
 * only logged, whether they come from the stream or are thrown while the request is being built.
 */
package com.torvabex.torvabex.utils.fcm

import android.content.Context
import android.provider.Settings
import android.util.Log

import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Device
import com.torvabex.torvabex.data.pojo.Status

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FCMTokenRegistration {

    companion object {

        private val TAG = "FirebaseMessService"

        //Send the push token to Server

        fun handleRegistration(pushToken: String?, context: Context) {
            // A null token skips registration entirely, so nothing is sent or logged.
            if (pushToken != null) {
                val device = Device()
                try {
                    val androidId = Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    device.deviceId = androidId
                    device.pushToken = pushToken
                    val db = DatabaseManager(TorvabexApplication.applicationContext as Context)
                    // If no user is stored, authToken is null, and it is passed to the request as
                    // null.
                    val authToken = db.getUser()?.authToken

                    // The request runs on a new thread and its callbacks arrive on the main
                    // thread. Because onNext and onCompleted are empty, only a stream error leaves
                    // any trace, and that trace is a log line.
                    ApiService.addFcmId(device, authToken)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Subscriber<Status>() {
                            override fun onCompleted() {

                            }

                            override fun onError(e: Throwable) {
                                Log.e("Error FCM", e.message?:"")
                            }

                            override fun onNext(status: Status) {

                            }
                        })
                } catch (e: Exception) {
                    // This catch only sees exceptions thrown while the request is being built and
                    // subscribed. Network failures arrive later through onError instead.
                    e.printStackTrace()
                    Log.e(TAG, "Could not send registration id to server.")
                }
            }
        }

    }

}
