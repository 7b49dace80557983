package com.torvabex.torvabex

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.torvabex.stubserver.ConferenceApiServer
import com.torvabex.torvabex.screens.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URI

/**
 * The device and the network the tests run the app on: the stub conference server on a loopback
 * port that stays the same for the whole JVM (ApiService reads its address once), and
 * MainActivity started as the launcher starts it.
 */
object AppDevice {
    var server: ConferenceApiServer? = null

    fun startServer(): ConferenceApiServer {
        if (server == null) {
            val port = System.getProperty("torvabex.server")?.let { URI(it).port } ?: 0
            server = ConferenceApiServer.start(port)
            System.setProperty("torvabex.server", server!!.baseUrl)
        }
        return server!!
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** What a device does before the first activity: Firebase's init provider runs. */
    fun boot() {
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        // Every device has an ANDROID_ID; Robolectric's starts without one.
        if (Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4068")
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        boot()
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    fun waitFor(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Starts on the stub server and waits until the splash hands over to the home screen. */
    fun launchHome(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        startServer()
        val activity = launch(intent).get()
        check(waitFor { activity.findViewById<View>(R.id.spinner_days)?.isShown == true }) { "home screen not reached" }
        waitFor(500) { false }
        return activity
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenTexts(activity: MainActivity): List<String> = texts(activity.window.decorView)
}
