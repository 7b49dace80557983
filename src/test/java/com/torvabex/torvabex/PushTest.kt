/*
 * Feeds the app's Firebase messaging service the same events the platform would: a new token and
 * data messages. It then checks the device registration posted to the local test server, the
 * notification each message posts, the boolean extra on its tap intent, and the screen that intent
 * opens. The service is found through the manifest rather than by class, so the tests follow
 * whichever class is registered there. receive() calls service() each time, so every message goes
 * to a newly created instance. The registration must echo the ANDROID_ID written before each test.
 */
package com.torvabex.torvabex

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.User
import com.torvabex.torvabex.utils.fcm.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push: the manifest-registered messaging service gets what Firebase hands it on a device. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every action flag a notification's tap intent may carry; flags() reports which of these are
     * set.
     */
    private val actions = listOf(Constants.NOTIFICATION_ACTION_DEFAULT, Constants.NOTIFICATION_ACTION_FEEDBACK,
            Constants.NOTIFICATION_ACTION_ATTENDEES, Constants.NOTIFICATION_ACTION_VOLUNTEER, Constants.NOTIFICATION_ACTION_FAVOURITE)

    /** A device has an ANDROID_ID; Robolectric's settings start without one. */
    @Before
    fun deviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /** The service the manifest registers for Firebase's messaging events, as the system picks it. */
    private fun service(): FirebaseMessagingService {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // The !! fails the test when no service in this package answers the messaging event.
        val name = app.packageManager.resolveService(event, 0)!!.serviceInfo.name
        // create() runs the service's onCreate before the test calls its callbacks.
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService::class.java), event).create().get()
    }

    /** Hands the service a data message and returns the one notification it posts. */
    private fun receive(vararg data: Pair<String, String>): Notification {
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications from earlier receive() calls are subtracted, so single() fails when this
        // message posts none or more than one.
        val before = shown.allNotifications.toSet()
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        return (shown.allNotifications - before).single()
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * The pending intent may have been sent more than once; the newest saved intent is what a tap
     * delivers now.
     */
    private fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntents.last()
    /**
     * Results keep the order of actions, so a match gives a one-element list holding the single
     * expected flag.
     */
    private fun Intent.flags() = actions.filter { getBooleanExtra(it, false) }

    /** Opens what the tap opens and waits until the view with this id shows. */
    private fun open(intent: Intent, id: Int) {
        // Launches a copy, so the intent held by the notification stays unchanged for later taps.
        val activity = AppDevice.launch(Intent(intent)).get()
        assertTrue(AppDevice.waitFor { activity.findViewById<View>(id)?.isShown == true })
    }

    @Test
    fun aNewTokenIsPostedToDevicesWithThisDevicesId() {
        val server = AppDevice.startServer()
        AppDevice.boot()
        // A signed-in user with a server token is stored first, so the service has credentials for
        // the devices request.
        DatabaseManager(app).saveUser(User(server.tokenOf("attendee")!!, 1, true, emptyList(), null))

        service().onNewToken("push-token-7")

        // The post is asynchronous, so this polls the requests the server recorded under devices
        // until one body contains the token.
        assertTrue(AppDevice.waitFor { server.posted["devices"].orEmpty().any { "push-token-7" in it } })
        // The newest matching body is parsed, in case the token was posted more than once.
        val device = JsonParser.parseString(server.posted["devices"]!!.last { "push-token-7" in it }).asJsonObject
        assertEquals("a1b2c3d4e5f60718", device["device_sn"].asString)
        assertEquals("push-token-7", device["apn_token"].asString)
        assertEquals("android", device["device"].asString)
    }

    @Test
    fun aFeedbackMessageShowsItsAlertAndItsTapOpensTheFeedbackForm() {
        AppDevice.launchHome()
        // Type "1" selects the feedback notification, and its alert becomes the text.
        val notification = receive("type" to "1", "alert" to "Tell us how the week went")

        assertEquals(Constants.NOTIFICATION_TITLE_FEEDBACK, notification.title())
        assertEquals("Tell us how the week went", notification.text())
        // The tap carries the feedback flag and no other.
        assertEquals(listOf(Constants.NOTIFICATION_ACTION_FEEDBACK), notification.tap().flags())
        open(notification.tap(), R.id.feedback_registrant)
    }

    @Test
    fun eachTypeGetsItsTitleItsOwnTextUnlessAnAlertComesAndOpensItsScreen() {
        AppDevice.launchHome()
        val volunteer = receive("type" to "2")
        val attendees = receive("type" to "3")
        // An unrecognised type falls back to the default title, text and flag, as does a message
        // with no type at all.
        val unknown = receive("type" to "9")
        val untyped = receive("alert" to "Doors open at eight")

        assertEquals(listOf(Constants.NOTIFICATION_TITLE_VOLUNTEER, Constants.NOTIFICATION_TITLE_ATTENDEES,
                Constants.NOTIFICATION_TITLE_DEFAULT, Constants.NOTIFICATION_TITLE_DEFAULT),
                listOf(volunteer, attendees, unknown, untyped).map { it.title() })
        assertEquals(listOf(Constants.NOTIFICATION_MESSAGE_VOLUNTEER, Constants.NOTIFICATION_MESSAGE_ATTENDEES,
                Constants.NOTIFICATION_MESSAGE_DEFAULT, "Doors open at eight"),
                listOf(volunteer, attendees, unknown, untyped).map { it.text() })
        // Each notification keeps its own extra after the later ones were posted.
        assertEquals(listOf(listOf(Constants.NOTIFICATION_ACTION_VOLUNTEER), listOf(Constants.NOTIFICATION_ACTION_ATTENDEES),
                listOf(Constants.NOTIFICATION_ACTION_DEFAULT), listOf(Constants.NOTIFICATION_ACTION_DEFAULT)),
                listOf(volunteer, attendees, unknown, untyped).map { it.tap().flags() })

        open(volunteer.tap(), R.id.volunteer_input_1)
        open(attendees.tap(), R.id.spinner_days)
        // The default flag lands on the same screen as the attendees one: the home schedule with
        // its day spinner.
        open(unknown.tap(), R.id.spinner_days)
    }
}
