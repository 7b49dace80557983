/*
 * Checks that marking a talk favorite schedules an alarm fifteen minutes before its start, and
 * that firing it posts a reminder whose tap opens the favorites list. It also checks that
 * unfavoriting, near starts and a refresh from the server add or drop alarms to match. Favorites
 * are toggled through the details screen's view model on an immediate scheduler, so the alarm
 * exists as soon as toggleFavorite returns. Alarms are found in the shadow AlarmManager by the
 * request code of their pending intent, which these tests take to be the presentation id.
 */
package com.torvabex.torvabex

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.User
import com.torvabex.torvabex.screens.presentations.PresentationDetailsViewModel
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.fcm.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import rx.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Favorite reminders: set 15 minutes before the start by the screens that change favorites. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseManager(app)
    /**
     * Reminder lead time in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private val fifteenMinutes = 15 * 60 * 1000L

    /**
     * Returns null when no scheduled alarm carries this request code, which is how a dropped
     * reminder is detected.
     */
    private fun alarmFor(id: Int): ScheduledAlarm? =
            shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                    .firstOrNull { shadowOf(it.operation).requestCode == id }

    /**
     * Parsed with DateUtil, so expected trigger times are read the same way as the stored start
     * strings.
     */
    private fun startOf(p: Presentation) = DateUtil.getCalendarFromDateTimeString(p.startTime).timeInMillis
    /**
     * single() fails if the stored schedule lacks the id or holds it twice.
     */
    private fun presentation(id: Int) = db.fetchPresentations().single { it.presentationId == id }

    /** The details screen's favorite button, pressed once; the requests run on this thread. */
    private fun toggleFavorite(p: Presentation) =
            PresentationDetailsViewModel(ApiService, Schedulers.immediate(), app, p).apply { connect() }.favoriteClicks.call(Unit)

    /**
     * Only the user's token comes from the test server; no login request is made.
     */
    private fun signIn(userName: String) = db.saveUser(User(AppDevice.server!!.tokenOf(userName)!!, 1, false, emptyList(), null))

    @Test
    fun aFavoriteRemindsFifteenMinutesBeforeItsStartAndTheReminderOpensFavorites() {
        AppDevice.launchHome()
        signIn("guest")
        val talk = presentation(303)
        toggleFavorite(talk)
        val alarm = alarmFor(303)!!
        assertEquals(startOf(talk) - fifteenMinutes, alarm.triggerAtMs)

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Fires the alarm's pending intent. Idling the main looper lets the receiver post the
        // notification before it is read.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val reminder = shown.allNotifications.single()
        // The text is the title followed by " start in 15 minutes.".
        assertEquals("${talk.presentationTitle} start in 15 minutes.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(reminder.contentIntent).savedIntents.last()
        assertTrue(tap.getBooleanExtra(Constants.NOTIFICATION_ACTION_FAVOURITE, false))
        val activity = AppDevice.launch(Intent(tap)).get()
        // The favorites list must be shown and contain a row ending with the talk's title.
        assertTrue(AppDevice.waitFor { activity.findViewById<View>(R.id.favorite_presentation_rv)?.isShown == true &&
                AppDevice.screenTexts(activity).any { it.endsWith(talk.presentationTitle) } })

        // The second press unfavorites the talk, and its alarm is cancelled.
        toggleFavorite(talk)
        assertNull(alarmFor(303))
    }

    @Test
    fun aStartLessThanFifteenMinutesAwayGetsNoReminder() {
        AppDevice.launchHome()
        signIn("guest")
        // Start strings are written in the zone the test treats as conference time, so a start N
        // minutes from now falls N minutes after the current instant.
        val boise = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Boise") }
        fun startingIn(minutes: Int, id: Int) = presentation(id).copy(startTime = boise.format(Date(System.currentTimeMillis() + minutes * 60000L)))
        val soon = startingIn(10, 204)
        // Ten minutes out, the trigger would be five minutes in the past, so no alarm is set.
        // Twenty minutes out, it falls five minutes ahead.
        val later = startingIn(20, 502)
        // The shifted talks are stored so that rescheduling from the database sees their new
        // starts.
        db.savePresentations(listOf(soon, later))

        toggleFavorite(soon)
        assertNull(alarmFor(204))
        // Adding the next favorite reschedules every stored favorite: the near one stays without.
        toggleFavorite(later)
        assertEquals(startOf(later) - fifteenMinutes, alarmFor(502)!!.triggerAtMs)
        assertNull(alarmFor(204))

        // Pressing both again removes the two favorites the test added.
        toggleFavorite(soon)
        toggleFavorite(later)
    }

    @Test
    fun aRefreshDropsTheRemindersOfOldFavoritesAndSetsThoseTheServerNowHolds() {
        val activity = AppDevice.launchHome()
        signIn("organizer")
        toggleFavorite(presentation(204))
        check(alarmFor(204) != null)

        // Changed on another device: the refresh drops the old reminder and sets the new one.
        val token = AppDevice.server!!.tokenOf("organizer")
        ApiService.addOrRemoveFavorite(presentation(204), token, false).toBlocking().single()
        ApiService.addOrRemoveFavorite(presentation(303), token, true).toBlocking().single()
        // Triggers the toolbar's refresh action, which re-reads favorites from the server.
        activity.findViewById<Toolbar>(R.id.app_bar).menu.performIdentifierAction(R.id.action_refresh, 0)
        // The day spinner showing again marks the home screen as rebuilt after the refresh.
        assertTrue(AppDevice.waitFor { alarmFor(303) != null && activity.findViewById<View>(R.id.spinner_days)?.isShown == true })
        assertEquals(startOf(presentation(303)) - fifteenMinutes, alarmFor(303)!!.triggerAtMs)
        assertNull(alarmFor(204))
        // Removes the favorite added on the server, so the organizer's favorites end as they
        // began.
        ApiService.addOrRemoveFavorite(presentation(303), token, false).toBlocking().single()
    }
}
