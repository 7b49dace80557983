package com.torvabex.torvabex

import android.content.Intent
import android.view.View
import com.torvabex.torvabex.screens.main.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun startFirebase() {
        // A device runs FirebaseInitProvider from the manifest at start; Robolectric does not.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    @Test
    fun launcherStartsOnTheSplashScreen() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertNotNull(activity.findViewById<View>(R.id.splash_button_error))
    }
}
