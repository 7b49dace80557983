/*
 * Checks signing in and out through the login screen and the drawer menu, and a LoginViewModel
 * that is dropped before its work runs. The logout test first seeds a favorite on the test server,
 * then logs in with Forms.logIn. It compares the stored user, favorites and scheduled alarms with
 * the server after login and after logout. Forms, at the end, holds the drawer steps that the form
 * and login tests share.
 */
package com.torvabex.torvabex

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.screens.login.LoginViewModel
import com.torvabex.torvabex.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.schedulers.TestScheduler

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val db get() = DatabaseManager(RuntimeEnvironment.getApplication())
    /**
     * Alarms scheduled through the shadowed AlarmManager, read anew on each access.
     */
    private val alarms get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @Test
    fun loginStoresTheUserAndFavoritesWithRemindersAndLogoutClearsThem() {
        val activity = AppDevice.launchHome()
        val server = AppDevice.server!!
        val token = server.tokenOf("attendee")!!
        // Presentation 501 is favorited on the server before login, so finding it in the local
        // store after login shows that favorites are pulled in on sign in.
        val later = db.fetchPresentations().first { it.presentationId == 501 }
        ApiService.addOrRemoveFavorite(later, token, true).toBlocking().first()

        val menu = Forms.drawer(activity).menu
        assertFalse(menu.findItem(R.id.menu_qr).isVisible)
        Forms.logIn(activity, "attendee", "attendee-pass")

        assertTrue(activity.findViewById<View>(R.id.spinner_days).isShown)
        assertEquals(token, db.getUser()?.authToken)
        // The server keeps favorites for the whole run, so other tests may have added some too.
        assertEquals(server.favoritesOf(token).map { it["presentation_id"].asInt }.sorted(), db.fetchFavorites().map { it.presentationId }.sorted())
        assertTrue(501 in db.fetchFavorites().map { it.presentationId } && alarms.isNotEmpty())
        val after = Forms.drawer(activity).menu
        assertEquals("Logout", after.findItem(R.id.menu_login).title)
        assertTrue(after.findItem(R.id.menu_qr).isVisible && after.findItem(R.id.menu_favorites).isVisible)

        // Choosing the same item while logged in logs out: user, favorites and alarms are cleared,
        // and the menu goes back to Login with QR and favorites hidden.
        Forms.select(activity, R.id.menu_login)
        assertTrue(AppDevice.waitFor { db.getUser() == null && activity.findViewById<View>(R.id.spinner_days)?.isShown == true })
        assertTrue(db.fetchFavorites().isEmpty())
        assertTrue(alarms.isEmpty())
        val out = Forms.drawer(activity).menu
        assertEquals("Login", out.findItem(R.id.menu_login).title)
        assertFalse(out.findItem(R.id.menu_qr).isVisible || out.findItem(R.id.menu_favorites).isVisible)
    }

    @Test
    fun signInNeedsBothFieldsAndAWrongPasswordShowsTheServersMessage() {
        val activity = AppDevice.launchHome()
        Forms.select(activity, R.id.menu_login)
        check(AppDevice.waitFor { activity.findViewById<Button>(R.id.login_button)?.isShown == true })
        val button = activity.findViewById<Button>(R.id.login_button)
        val user = activity.findViewById<EditText>(R.id.login_username)
        val password = activity.findViewById<EditText>(R.id.login_password)
        // The pauses let the button state settle, so a button that stays disabled is seen as
        // disabled and not merely not yet updated.
        AppDevice.waitFor(300) { false }
        assertFalse(button.isEnabled)
        user.setText("attendee")
        AppDevice.waitFor(300) { false }
        assertFalse(button.isEnabled)
        password.setText("wrong")
        // The button is enabled only while both fields hold text; clearing the user name disables
        // it again.
        assertTrue(AppDevice.waitFor { button.isEnabled })
        user.setText("")
        assertTrue(AppDevice.waitFor { !button.isEnabled })

        user.setText("attendee")
        button.performClick()
        // The server's refusal message shows as a toast, the login screen stays and no user is
        // stored.
        assertTrue(AppDevice.waitFor { ShadowToast.getTextOfLatestToast() == "Invalid user name or password" })
        assertTrue(button.isShown)
        assertEquals(null, db.getUser())
    }

    @Test
    fun aLoginStillWaitingWhenTheScreenGoesStoresNoUser() {
        AppDevice.startServer()
        // A TestScheduler holds scheduled work until triggerActions, so the sign in click only
        // queues the request and disconnect happens before anything runs; no user may be stored
        // afterwards.
        val io = TestScheduler()
        val model = LoginViewModel(ApiService, io).apply { connect() }
        model.login.call("attendee")
        model.password.call("attendee-pass")
        model.signInClicks.call(Unit)
        model.disconnect()
        io.triggerActions()
        assertNull(db.getUser())
    }
}

object Forms {
    fun drawer(activity: MainActivity): NavigationView = activity.findViewById(R.id.drawer)

    fun select(activity: MainActivity, id: Int) {
        // Runs the item's action as a tap on it would, then pauses 500 ms for the screen change.
        drawer(activity).menu.performIdentifierAction(id, 0)
        AppDevice.waitFor(500) { false }
    }

    /**
     * Selecting menu_login while a user is stored logs out instead (see the logout test), so call
     * this only while logged out; it waits until the login fields leave the view tree before
     * returning.
     */
    fun logIn(activity: MainActivity, user: String, password: String) {
        select(activity, R.id.menu_login)
        check(AppDevice.waitFor { activity.findViewById<EditText>(R.id.login_username)?.isShown == true })
        activity.findViewById<EditText>(R.id.login_username).setText(user)
        activity.findViewById<EditText>(R.id.login_password).setText(password)
        activity.findViewById<Button>(R.id.login_button).performClick()
        check(AppDevice.waitFor { activity.findViewById<EditText>(R.id.login_username) == null })
        AppDevice.waitFor(500) { false }
    }
}
