/*
 * Hosts a Conductor router and picks the first screen from boolean extras on the launching intent,
 * one per notification action. Each flag is checked in turn, so every matching ScreensUtil call
 * runs, in that order. Only when the router still has no root controller afterwards is the splash
 * shown and the FCM token fetched and handed to FCMTokenRegistration. Back presses go to the
 * router first, and the activity handles them only when the router cannot.
 */
package com.torvabex.torvabex.screens.main

import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.torvabex.torvabex.R
import com.torvabex.torvabex.utils.ScreensUtil
import com.torvabex.torvabex.utils.fcm.Constants
import com.torvabex.torvabex.utils.fcm.FCMTokenRegistration
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import org.greenrobot.eventbus.EventBus

class MainActivity : AppCompatActivity() {

    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        setContentView(R.layout.activity_main)

        // With NEVER the router does not pop its root, so handleBack returns false there and back
        // falls through to the activity.
        router = Conductor.attachRouter(this, findViewById<ChangeHandlerFrameLayout>(R.id.controller_container), savedInstanceState)
                .setPopRootControllerMode(Router.PopRootControllerMode.NEVER)

        if (intent.getBooleanExtra(Constants.NOTIFICATION_ACTION_FEEDBACK, false)){
            ScreensUtil.showMainFeedback(router)
        }
        if (intent.getBooleanExtra(Constants.NOTIFICATION_ACTION_ATTENDEES, false)){
            ScreensUtil.showMain(router)
        }
        if (intent.getBooleanExtra(Constants.NOTIFICATION_ACTION_VOLUNTEER, false)){
            ScreensUtil.showMainVolunteer(router)
        }
        if (intent.getBooleanExtra(Constants.NOTIFICATION_ACTION_FAVOURITE, false)){
            ScreensUtil.showMainFavourite(router)
        }
        if (intent.getBooleanExtra(Constants.NOTIFICATION_ACTION_DEFAULT, false)){
            ScreensUtil.showMain(router)
        }

        // True when no flag matched and no controller was restored from savedInstanceState.
        if (!router.hasRootController()) {
            ScreensUtil.showSplash(router)

            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                // get new FCM registration token
                if (!task.isSuccessful) {
                    Log.w("newToken", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                // On success, task.result holds the registration token.
                FCMTokenRegistration.handleRegistration(task.result, this)
                Log.e("newToken", "FCM registration token received")
            }
        }
    }

    override fun onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Goleste starea salvata in bundle
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        // Clears after super, so state written by the superclass is dropped too.
        outState.clear()
    }
}
