/*
 * Checks the splash screen's start on a Robolectric device. One test checks that the first launch
 * fills the database with all 14 seed talks and shows one of their titles. The other test stops
 * the server and waits for the retry button. It then restarts the server, taps retry, and expects
 * the day spinner.
 */
package com.torvabex.torvabex

import android.view.View
import com.torvabex.torvabex.data.persistence.DatabaseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The server-down test leaves the server stopped, so it is started again after every test.
     */
    @After
    fun serverBackUp() {
        AppDevice.startServer()
    }

    @Test
    fun splashLoadsEverythingAndOpensTheFirstDay() {
        val activity = AppDevice.launchHome()
        val db = DatabaseManager(RuntimeEnvironment.getApplication())
        assertTrue(db.isDatabasePopulated())
        assertEquals(14, db.fetchPresentations().size)
        val texts = AppDevice.screenTexts(activity)
        val titles = db.fetchPresentations().map { it.presentationTitle }
        // The failure message lists the screen's texts.
        assertTrue(texts.toString(), texts.any { text -> titles.any { text.endsWith(it) } })
    }

    @Test
    fun withTheServerDownTheSplashOffersRetryThatLoadsOnceItIsBack() {
        // Starting first gives a known running server to stop, whatever an earlier test left.
        AppDevice.startServer()
        AppDevice.stopServer()
        // The home screen never comes while the server is down, so this launches without waiting
        // for it.
        val activity = AppDevice.launch().get()
        val retry = activity.findViewById<View>(R.id.splash_button_error)
        assertTrue(AppDevice.waitFor { retry.isShown })

        AppDevice.startServer()
        retry.performClick()
        assertTrue(AppDevice.waitFor { activity.findViewById<View>(R.id.spinner_days)?.isShown == true })
    }
}
