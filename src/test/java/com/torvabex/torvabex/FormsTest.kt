/*
 * Drives the evaluation and volunteer forms through the running app and checks what reaches the
 * test server held by AppDevice. Each UI test opens a form from the drawer with Forms.select and
 * fills it with a helper. It taps send, then compares the number and JSON of bodies recorded for
 * the form's path before and after, the toast, and whether the home screen returns. Failure cases
 * check field errors, that nothing is posted and that the form stays open. One test drives
 * VolunteerViewModel directly on an immediate scheduler to check that repeated connects still send
 * once.
 */
package com.torvabex.torvabex

import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.google.gson.JsonParser
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.User
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.screens.volunteer.VolunteerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.schedulers.Schedulers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FormsTest {
    /**
     * Builds a new manager on each read, on the application current at that moment.
     */
    private val db get() = DatabaseManager(RuntimeEnvironment.getApplication())
    private val EVALUATION = "quizzes/conference_evaluation"
    private val VOLUNTEER = "quizzes/conference_volunteer"
    /**
     * Counts the bodies recorded for a path, or 0 before the first post there; tests compare it
     * with a value taken before sending to see exactly one new post.
     */
    private fun posts(path: String) = AppDevice.server!!.posted[path]?.size ?: 0
    /**
     * Used as the sign that the home screen is showing: true only when the day spinner exists and
     * is shown.
     */
    private fun home(activity: MainActivity) = activity.findViewById<View>(R.id.spinner_days)?.isShown == true
    private fun spinner(activity: MainActivity, id: Int) = activity.findViewById<Spinner>(id)

    /**
     * The fourteen rating inputs, in the order openFeedback fills them.
     */
    private val feedbackRatings = listOf(R.id.feedback_fed_input_1, R.id.feedback_fed_input_2_1, R.id.feedback_fed_input_2_2,
            R.id.feedback_fed_input_2_3, R.id.feedback_fed_input_2_4, R.id.feedback_fet_input_4_1, R.id.feedback_fet_input_4_2,
            R.id.feedback_fet_input_4_3, R.id.feedback_fet_input_4_4, R.id.feedback_fet_input_4_5, R.id.feedback_fet_input_4_6,
            R.id.feedback_fet_input_6_1, R.id.feedback_fet_input_6_2, R.id.feedback_fet_input_6_3)

    private fun openFeedback(activity: MainActivity) {
        Forms.select(activity, R.id.menu_evaluation)
        // check fails the test with an error if the form never appears, kept apart from the
        // assertions that follow.
        check(AppDevice.waitFor { activity.findViewById<View>(R.id.feedback_btn_send)?.isShown == true })
        // Each rating gets i % 5 + 1, so the values cycle from 1 to 5: index 0 gets "1", index 4
        // gets "5" and index 5 gets "1" again; the first value is what 1_profesional is expected
        // to carry.
        feedbackRatings.forEachIndexed { i, id -> activity.findViewById<EditText>(id).setText("${i % 5 + 1}") }
        activity.findViewById<EditText>(R.id.feedback_et_name).setText("Ada Lovelace")
        activity.findViewById<EditText>(R.id.feedback_et_email).setText("ada@example.org")
        activity.findViewById<EditText>(R.id.feedback_et_phone).setText("555-0100")
        activity.findViewById<EditText>(R.id.feedback_input_7).setText("Great talks")
        activity.findViewById<Spinner>(R.id.feedback_sp_input_3).setSelection(2)
        // A condition that never holds makes the call run to its limit, a 300 ms pause so the
        // entered values settle before the caller acts.
        AppDevice.waitFor(300) { false }
    }

    @Test
    fun feedbackPostsTheFilledFormThanksAndGoesHome() {
        val activity = AppDevice.launchHome()
        openFeedback(activity)
        activity.findViewById<CheckBox>(R.id.feedback_registrant).isChecked = true
        activity.findViewById<EditText>(R.id.feedback_fet_track).setText("3")
        val server = AppDevice.server!!
        val before = posts(EVALUATION)
        activity.findViewById<Button>(R.id.feedback_btn_send).performClick()

        // Exactly one new evaluation post is expected, then the form closes and the day spinner
        // shows again.
        assertTrue(AppDevice.waitFor { posts(EVALUATION) == before + 1 })
        assertTrue(AppDevice.waitFor { activity.findViewById<View>(R.id.feedback_btn_send) == null && home(activity) })
        assertEquals("Thank you for feedback!", ShadowToast.getTextOfLatestToast())
        val body = JsonParser.parseString(server.posted[EVALUATION]!!.last()).asJsonObject
        assertEquals("Ada Lovelace", body["name"].asString)
        assertEquals("ada@example.org", body["email"].asString)
        assertEquals("555-0100", body["phone"].asString)
        assertTrue(body["registrant"].asBoolean)
        val quiz = body["quiz"].asJsonObject
        assertEquals("3", quiz["track_no"].asString)
        assertEquals("1", quiz["1_profesional"].asString)
        // openFeedback set this spinner to position 2; "2" is the value the server is expected to
        // receive for it.
        assertEquals("2", quiz["3_registration"].asString)
        assertEquals("Great talks", quiz["7_in_your_words"].asString)
        // The body must carry the device's ANDROID_ID, read here through the same content
        // resolver.
        assertEquals(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID), body["device_id"].asString)
    }

    @Test
    fun feedbackRefusesAnEmptyRequiredFieldAndShowsAFailedPost() {
        val activity = AppDevice.launchHome()
        openFeedback(activity)
        val before = posts(EVALUATION)
        val send = activity.findViewById<Button>(R.id.feedback_btn_send)
        val phone = activity.findViewById<EditText>(R.id.feedback_et_phone)
        phone.setText("")
        send.performClick()
        // An empty phone sets an error on the field; the count check further down confirms that no
        // post went out.
        assertNotNull(phone.error)
        phone.setText("555-0100")
        // A registrant must give the track number.
        activity.findViewById<CheckBox>(R.id.feedback_registrant).isChecked = true
        send.performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.feedback_fet_track).error)
        // A one second pause gives any request that did start time to reach the server before the
        // count is compared.
        AppDevice.waitFor(1000) { false }
        assertEquals(before, posts(EVALUATION))

        activity.findViewById<CheckBox>(R.id.feedback_registrant).isChecked = false
        // With the server stopped, a valid form fails to connect, and the toast and the still
        // shown send button show the form stays open. finally restarts the server, so the tests
        // that follow have it even if an assertion here fails.
        AppDevice.stopServer()
        try {
            send.performClick()
            assertTrue(AppDevice.waitFor { ShadowToast.getTextOfLatestToast()?.contains("Failed to connect") == true })
            assertTrue(send.isShown)
        } finally {
            AppDevice.startServer()
        }
    }

    private fun openVolunteer(activity: MainActivity) {
        Forms.select(activity, R.id.menu_committee_volunteer)
        check(AppDevice.waitFor { activity.findViewById<View>(R.id.volunteer_btn_send)?.isShown == true })
        activity.findViewById<EditText>(R.id.volunteer_et_name).setText("Grace Hopper")
        activity.findViewById<EditText>(R.id.volunteer_et_email).setText("grace@example.org")
        activity.findViewById<EditText>(R.id.volunteer_et_phone).setText("555-0199")
        activity.findViewById<CheckBox>(R.id.volunteer_checkbox_4_2).isChecked = true
        AppDevice.waitFor(300) { false }
    }

    @Test
    fun volunteerFillsTheSpinnersKeepsThemOnRotationAndPostsTheForm() {
        // This test launches the activity itself instead of through launchHome, so it starts the
        // server first and keeps the controller needed for the rotation.
        AppDevice.startServer()
        val device = AppDevice.launch()
        check(AppDevice.waitFor { home(device.get()) })
        Forms.logIn(device.get(), "attendee", "attendee-pass")
        openVolunteer(device.get())
        var activity = device.get()
        // The first spinner fills after loading: 5 entries are expected, with the label checked at
        // position 2.
        assertTrue(AppDevice.waitFor { spinner(activity, R.id.volunteer_input_1).adapter?.count == 5 })
        assertEquals("02 Space Missions and Systems", spinner(activity, R.id.volunteer_input_1).adapter.getItem(2))
        spinner(activity, R.id.volunteer_input_1).setSelection(2)
        spinner(activity, R.id.volunteer_input_2_1).setSelection(3)
        // After the two selections, the volunteer_input_2 spinner is expected to hold 3 entries.
        assertTrue(AppDevice.waitFor { spinner(activity, R.id.volunteer_input_2).adapter?.count == 3 })
        assertEquals("02 Sensors and Instruments", spinner(activity, R.id.volunteer_input_2).adapter.getItem(2))
        spinner(activity, R.id.volunteer_input_2).setSelection(2)
        AppDevice.waitFor(300) { false }

        // Rotation recreates the activity, so activity is read again from the controller, and the
        // main looper is idled for one second to run delayed posts before the selections are
        // compared.
        device.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).visible()
        activity = device.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppDevice.waitFor(500) { false }
        // The three selections, 2, 3 and 2, must survive the rotation.
        assertEquals(listOf(2, 3, 2), listOf(R.id.volunteer_input_1, R.id.volunteer_input_2_1, R.id.volunteer_input_2)
                .map { spinner(activity, it).selectedItemPosition })

        val before = posts(VOLUNTEER)
        activity.findViewById<Button>(R.id.volunteer_btn_send).performClick()
        assertTrue(AppDevice.waitFor { posts(VOLUNTEER) == before + 1 })
        assertTrue(AppDevice.waitFor { activity.findViewById<View>(R.id.volunteer_btn_send) == null && home(activity) })
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast())
        val body = JsonParser.parseString(AppDevice.server!!.posted[VOLUNTEER]!!.last()).asJsonObject
        assertEquals("Grace Hopper", body["name"].asString)
        // Position 2 in volunteer_input_1 comes back as trackOrder "2" and position 3 in
        // volunteer_input_2_1 as 1_track_id "3", the same pairing the view model test sees through
        // track and sessionTrack.
        assertEquals("2", body["trackOrder"].asString)
        val quiz = body["quiz"].asJsonObject
        assertEquals("3", quiz["1_track_id"].asString)
        assertEquals("32", quiz["2_session_id"].asString)
    }

    @Test
    fun aVolunteerFormConnectedAgainPostsOnceWithTheChosenTrack() {
        AppDevice.launchHome()
        // The model sends only with a stored user, so one is saved with the token the server
        // issued for attendee.
        db.saveUser(User(AppDevice.server!!.tokenOf("attendee")!!, 1, false, emptyList(), null))
        // As the view does on leaving and coming back: each connect loads the tracks.
        val model = VolunteerViewModel(ApiService, Schedulers.immediate())
        // Two disconnect and connect cycles: if the first cycle's subscriptions lived on, one
        // click would post twice, so the test expects exactly one new post.
        repeat(2) {
            model.disconnect()
            model.connect()
            AppDevice.waitFor(300) { false }
        }
        // track and sessionTrack are fed 2 and 3, as a selection in the spinners would do; the
        // body must then carry trackOrder "2" and 1_track_id "3".
        model.track.call(2)
        model.sessionTrack.call(3)
        val before = posts(VOLUNTEER)
        model.sendClicks.call(true)
        AppDevice.waitFor(500) { false }
        assertEquals(before + 1, posts(VOLUNTEER))
        val body = JsonParser.parseString(AppDevice.server!!.posted[VOLUNTEER]!!.last()).asJsonObject
        assertEquals("2" to "3", body["trackOrder"].asString to body["quiz"].asJsonObject["1_track_id"].asString)
    }

    @Test
    fun volunteerWithoutAUserOpensTheLoginAndShowsTheServersRefusal() {
        val activity = AppDevice.launchHome()
        openVolunteer(activity)
        val before = posts(VOLUNTEER)
        val send = activity.findViewById<Button>(R.id.volunteer_btn_send)
        val email = activity.findViewById<EditText>(R.id.volunteer_et_email)
        email.setText("")
        send.performClick()
        // An empty email is refused on the spot: the field shows an error and the login screen
        // does not open.
        assertNotNull(email.error)
        AppDevice.waitFor(500) { false }
        assertFalse(activity.findViewById<View>(R.id.login_button)?.isShown == true)
        email.setText("grace@example.org")
        send.performClick()
        // With a valid form and no stored user, send opens the login screen and posts nothing.
        assertTrue(AppDevice.waitFor { activity.findViewById<View>(R.id.login_button)?.isShown == true })
        assertEquals(before, posts(VOLUNTEER))

        activity.findViewById<EditText>(R.id.login_username).setText("guest")
        activity.findViewById<EditText>(R.id.login_password).setText("guest-pass")
        activity.findViewById<Button>(R.id.login_button).performClick()
        // After logging in, the form comes back with what was typed before.
        assertTrue(AppDevice.waitFor { activity.findViewById<View>(R.id.volunteer_btn_send)?.isShown == true })
        assertEquals("Grace Hopper", activity.findViewById<EditText>(R.id.volunteer_et_name).text.toString())
        // A token the server no longer knows is refused with its message, and the form stays.
        db.deleteUser()
        db.saveUser(User("stale", 1, false, emptyList(), null))
        activity.findViewById<Button>(R.id.volunteer_btn_send).performClick()
        assertTrue(AppDevice.waitFor { ShadowToast.getTextOfLatestToast() == "Invalid authorization token" })
        assertTrue(activity.findViewById<View>(R.id.volunteer_btn_send).isShown)
        assertEquals(before, posts(VOLUNTEER))
    }
}

