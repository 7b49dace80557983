/*
 * Holds the Browse helpers, which act as a user on a Robolectric MainActivity, and phone-sized
 * tests that use them against the local server. Time advances by idling the main looper in 100 ms
 * steps with short real sleeps, so background work can land. rows, tap and details all wait this
 * way before they read views. Lists are found by walking the shown view tree, so a hidden list
 * with the same id is not read. serverFavorites and logIn go through ApiService and
 * DatabaseManager directly, setting server and local state before or between launches.
 */
package com.torvabex.torvabex

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.screens.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** What a user does and sees while browsing: drawer items, list rows, the back key. */
internal object Browse {
    /**
     * The Robolectric application, read on each use because each test gets a new one.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Lets the app run for a moment of device time, as a user waits between taps. */
    fun settle(ms: Long = 600) {
        // Device time advances in 100 ms steps, so an ms below 100 does nothing and 650 runs six
        // steps. The real 10 ms sleep gives background threads time to post results.
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Waits, letting device time pass, until the condition holds. */
    fun until(ms: Long = 3000, condition: () -> Boolean): Boolean {
        // Checks before each step and once more at the end. With the default 3000 ms it checks up
        // to 31 times, and the last check's result is returned.
        repeat((ms / 100).toInt()) { if (condition()) return true; settle(100) }
        return condition()
    }

    fun drawer(a: MainActivity, item: Int) {
        // Acts as a tap on the drawer item through its menu, without opening the drawer.
        a.findViewById<NavigationView>(R.id.drawer).menu.performIdentifierAction(item, 0)
        settle()
    }

    fun back(a: MainActivity) {
        // onBackPressed is called directly, as the back key would call it.
        a.onBackPressed()
        settle()
    }

    /** Starts as AppDevice.launchHome does, keeping the activity's controller to leave and return. */
    fun launchHome(): ActivityController<MainActivity> {
        AppDevice.startServer()
        val c = AppDevice.launch()
        // The days spinner being shown is the sign that the home screen has replaced the splash.
        check(AppDevice.waitFor { c.get().findViewById<View>(R.id.spinner_days)?.isShown == true }) { "home screen not reached" }
        settle()
        return c
    }

    /** The user leaves the app with the home key and comes back to it. */
    fun leaveAndReturn(c: ActivityController<MainActivity>) {
        // Pause then stop, followed by restart then resume, is the lifecycle order for the home
        // key and the return. Settling after each half lets the app react to it.
        c.pause().stop()
        settle()
        c.restart().resume()
        settle()
    }

    /**
     * Depth-first, in view tree order. A view with the id counts only if it is a shown
     * RecyclerView.
     */
    private fun shown(v: View, id: Int): List<RecyclerView> = when {
        v.id == id && v is RecyclerView && v.isShown -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it), id) }
        else -> emptyList()
    }

    /** Each shown row of the lists with this id, as the text it shows, in list order. */
    fun rows(a: MainActivity, id: Int): List<String> {
        // Waits until some matching list has at least one child laid out, then reads every adapter
        // position, not only those on screen.
        until { shown(a.window.decorView, id).any { it.childCount > 0 } }
        return shown(a.window.decorView, id).flatMap { rv ->
            (0 until rv.adapter!!.itemCount).map { i ->
                rv.scrollToPosition(i)
                AppDevice.waitFor(2000) { rv.findViewHolderForAdapterPosition(i) != null }
                // The row's shown texts joined with spaces. A line break inside a TextView stays,
                // as in the Chair and Co-Chair row checked below.
                AppDevice.texts(rv.findViewHolderForAdapterPosition(i)!!.itemView).joinToString(" ")
            }
        }
    }

    /** Taps the row (or the view [child] in it) of a list with this id that shows [text], once one does. */
    fun tap(a: MainActivity, id: Int, text: String, child: Int = 0) {
        // The search is repeated until a matching row appears, because the list may still be
        // loading or showing other data.
        var row: View? = null
        until {
            row = shown(a.window.decorView, id).flatMap { rv -> (0 until rv.adapter!!.itemCount).map { i ->
                rv.scrollToPosition(i)
                AppDevice.waitFor(2000) { rv.findViewHolderForAdapterPosition(i) != null }
                rv.findViewHolderForAdapterPosition(i)!!.itemView
            } }.firstOrNull { r -> AppDevice.texts(r).any { it.contains(text) } }
            row != null
        }
        // On failure, the message lists every text on screen, to show where the app was.
        val found = row ?: throw AssertionError("no row shows $text on ${AppDevice.screenTexts(a)}")
        (if (child == 0) found else found.findViewById(child)).performClick()
        settle()
    }

    /** The title of the presentation details on screen, once they show. */
    fun details(a: MainActivity): String? {
        // Searches depth-first for a shown title view, so only details on screen count, not a
        // hidden pane.
        fun find(v: View): TextView? = if (v.id == R.id.presentation_detail_text_title && v.isShown) v as TextView
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        until { find(a.window.decorView) != null }
        // Null when no details showed within the wait.
        return find(a.window.decorView)?.text?.toString()
    }

    fun title(a: MainActivity): String = a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.app_bar).title.toString()

    /** Makes the server hold exactly these favorites for the user, through the app's own API client. */
    fun serverFavorites(token: String, vararg ids: Int) {
        val server = AppDevice.startServer()
        fun post(id: Int, type: String, add: Boolean) = ApiService.addOrRemoveFavorite(
                Presentation(presentationId = id, presentationType = type), token, add).toBlocking().first()
        // Removes every favorite the server lists for the token, then adds the given ids as type
        // Presentation. Each call blocks until the server answers, and with no ids the list ends
        // empty.
        server.favoritesOf(token).forEach { post(it["presentation_id"].asInt, it["presentation_type"].asString, false) }
        ids.forEach { post(it, "Presentation", true) }
    }

    fun refresh(a: MainActivity) {
        a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.app_bar).menu.performIdentifierAction(R.id.action_refresh, 0)
        settle()
        // After the refresh the home screen comes back, so this waits for the days spinner to show
        // again.
        assertTrue(AppDevice.waitFor { a.findViewById<View>(R.id.spinner_days)?.isShown == true })
        settle()
    }

    /** Stores the user as the server's login answers it. */
    fun logIn(userName: String) {
        AppDevice.startServer()
        // Logs in with the user name followed by -pass as the password, and saves the returned
        // user in the local database.
        DatabaseManager(app).saveUser(ApiService.login(userName, "$userName-pass").toBlocking().first())
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @After
    fun serverBackUpAndFavoritesCleared() {
        Browse.serverFavorites(AppDevice.startServer().tokenOf("attendee")!!)
    }

    @Test
    fun tracksOpenTheirPresentationsOrSessionsAndSessionsTheirPresentationsWithoutPosters() {
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_tracks)
        val tracks = Browse.rows(a, R.id.tracks_recycler)
        // Only the part before the first dot is compared, so the order of top tracks is checked
        // without their names.
        assertEquals(tracks.toString(), listOf("1", "2", "3", "15"), tracks.map { it.substringBefore(".") })

        Browse.tap(a, R.id.tracks_recycler, "1. Plenary")
        // A track without sessions opens its presentations directly, under the track's full name.
        assertEquals("1. Plenary Sessions", Browse.title(a))
        val plenaries = Browse.rows(a, R.id.presentations_recycler)
        assertEquals(plenaries.toString(), 2, plenaries.size)
        assertTrue(plenaries[0].contains("Returning to the Moon to Stay") && plenaries[1].contains("Talking Across the Solar System"))
        Browse.back(a)

        Browse.tap(a, R.id.tracks_recycler, "15. Junior")
        val junior = Browse.rows(a, R.id.presentations_recycler)
        assertEquals(junior.toString(), 2, junior.size)
        assertTrue(junior[0].contains("A Low-Cost Star Tracker") && junior[1].contains("Building a Weather Balloon Tracker"))
        Browse.back(a)

        Browse.tap(a, R.id.tracks_recycler, "3. Avionics")
        // Avionics has sessions, so the same list now shows them, each with its chair. The second
        // row carries a line break before its co-chair.
        assertEquals(listOf("3.01 Flight Software Chair: Victor Hale", "3.02 Sensors and Instruments Chair: Nora Quinn\nCo-Chair: Ivan Petrov"),
                Browse.rows(a, R.id.tracks_recycler))
        Browse.tap(a, R.id.tracks_recycler, "3.02 Sensors")
        assertEquals("3.02 Sensors and Instruments", Browse.title(a))
        val session = Browse.rows(a, R.id.presentations_recycler)
        assertTrue(session.toString(), session.size == 1 && session[0].contains("A Compact Hyperspectral Imager"))
        Browse.tap(a, R.id.presentations_recycler, "Hyperspectral")
        assertEquals("3.0201 A Compact Hyperspectral Imager for Wildfire Monitoring", Browse.details(a))
    }

    @Test
    fun tracksAndSessionsShownAgainAfterTheAppReturnsOpenEachTapOnce() {
        // Leaving and returning between steps checks that each tap opens one screen: a single back
        // key must then reach the Avionics sessions again.
        val c = Browse.launchHome()
        val a = c.get()
        Browse.drawer(a, R.id.menu_tracks)
        Browse.leaveAndReturn(c)
        Browse.tap(a, R.id.tracks_recycler, "3. Avionics")
        assertEquals("3. Avionics and Electronics", Browse.title(a))
        Browse.leaveAndReturn(c)
        Browse.tap(a, R.id.tracks_recycler, "3.02 Sensors")
        Browse.back(a)
        assertEquals("3. Avionics and Electronics", Browse.title(a))
    }

    @Test
    fun roomsOpenTheRoomSchedule() {
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_rooms)
        assertEquals(listOf("Gallatin 1", "Jefferson 9", "Madison 4"), Browse.rows(a, R.id.rooms_recycler))
        Browse.tap(a, R.id.rooms_recycler, "Madison")
        assertEquals("Madison room", Browse.title(a))
        val rows = Browse.rows(a, R.id.presentations_recycler)
        assertEquals(rows.toString(), 4, rows.size)
        // The schedule keeps this order and includes an entry that is not a presentation, Lunch.
        listOf("Fault Containment", "Onboard Autonomy", "Lunch", "Hyperspectral").forEachIndexed { i, t -> assertTrue(rows.toString(), rows[i].contains(t)) }
    }

    @Test
    fun speakersOpenTheirPresentationsAndNameTheFastScrollSections() {
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_speakers)
        val rv = a.findViewById<FastScrollRecyclerView>(R.id.speakers_recycler)
        val sections = rv.adapter as FastScrollRecyclerView.SectionedAdapter
        // The section names of every row, joined in list order, must spell exactly this string.
        assertEquals("AFKLORTW", (0 until rv.adapter!!.itemCount).joinToString("") { sections.getSectionName(it) })
        Browse.tap(a, R.id.speakers_recycler, "Tanaka, Mei")
        assertEquals("Mei Tanaka", Browse.title(a))
        val rows = Browse.rows(a, R.id.presentations_recycler)
        assertEquals(rows.toString(), 2, rows.size)
        assertTrue(rows[0].contains("Onboard Autonomy") && rows[1].contains("Where Should Humans Go Next?"))
    }

    @Test
    fun roomsAndSpeakersShownAgainAfterTheAppReturnsOpenATappedRowOnce() {
        val c = Browse.launchHome()
        val a = c.get()
        // Back after one tap must land on the list screen's title; a second screen opened by the
        // same tap would leave a different title.
        fun tapOnceAfterReturning(item: Int, list: Int, row: String, title: String) {
            Browse.drawer(a, item)
            Browse.leaveAndReturn(c)
            Browse.tap(a, list, row)
            Browse.back(a)
            assertEquals(title, Browse.title(a))
        }
        tapOnceAfterReturning(R.id.menu_rooms, R.id.rooms_recycler, "Madison", "Rooms")
        tapOnceAfterReturning(R.id.menu_speakers, R.id.speakers_recycler, "Tanaka, Mei", "Speakers")
    }

    @Test
    fun plenariesListAndTheirPdfIsDownloadedAndOpened() {
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_plenary)
        val rows = Browse.rows(a, R.id.plenaries_recycler)
        assertTrue(rows.toString(), rows.size == 2 && rows[0].contains("Returning to the Moon to Stay") &&
                rows[0].contains("Helen Okafor") && rows[1].contains("Talking Across the Solar System"))

        Browse.tap(a, R.id.plenaries_recycler, "Returning", R.id.row_plenary_image_pdf)
        // The PDF is downloaded first, so this wait covers the download before the viewer activity
        // is started.
        assertTrue(AppDevice.waitFor { shadowOf(Browse.app).peekNextStartedActivity() != null })
        val intent = shadowOf(Browse.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The file is shared through the app's content provider rather than as a file path, and
        // the viewer gets read permission.
        assertEquals("content://com.torvabex.torvabex.provider/external_files/plenary-101.pdf", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The saved file must have the same length as the server's file.
        assertEquals(File("stubs/server/files/paper.pdf").length(), File(Browse.app.getExternalFilesDir(null), "plenary-101.pdf").length())
    }

    @Test
    fun aPlenaryWithoutPdfWarnsAndAFailedDownloadShowsAnError() {
        val a = AppDevice.launchHome()
        val db = DatabaseManager(Browse.app)
        // Sorting by id makes first and second stable. The first is saved with an empty URL, and
        // the second with a URL the server has no file for.
        val (first, second) = db.fetchPlenaries().sortedBy { it.id }
        db.savePlenary(first.copy(pdfUrl = ""))
        db.savePlenary(second.copy(pdfUrl = AppDevice.server!!.baseUrl + "files/plenary-999.pdf"))
        Browse.drawer(a, R.id.menu_plenary)
        Browse.tap(a, R.id.plenaries_recycler, "Returning", R.id.row_plenary_image_pdf)
        assertEquals("No download URL for this plenary", ShadowToast.getTextOfLatestToast())
        Browse.tap(a, R.id.plenaries_recycler, "Talking", R.id.row_plenary_image_pdf)
        assertTrue(AppDevice.waitFor { ShadowToast.getTextOfLatestToast() == "Invalid download URL" })
        // Neither case may start a viewer.
        assertEquals(null, shadowOf(Browse.app).nextStartedActivity)
    }

    @Test
    fun favoritesShowWithAUserAndARefreshReplacesThem() {
        val a = AppDevice.launchHome()
        val favorites = a.findViewById<NavigationView>(R.id.drawer).menu.findItem(R.id.menu_favorites)
        // With no user stored, the favorites item is hidden.
        assertFalse(favorites.isVisible)

        val token = AppDevice.server!!.tokenOf("attendee")!!
        // Set in the order 302, 202, yet the list below must show 202's Gravity-Assist first.
        Browse.serverFavorites(token, 302, 202)
        Browse.logIn("attendee")
        Browse.refresh(a)
        assertTrue(a.findViewById<NavigationView>(R.id.drawer).menu.findItem(R.id.menu_favorites).isVisible)
        Browse.drawer(a, R.id.menu_favorites)
        assertEquals("Favorites", Browse.title(a))
        var rows = Browse.rows(a, R.id.favorite_presentation_rv)
        assertTrue(rows.toString(), rows.size == 2 && rows[0].contains("Gravity-Assist") && rows[1].contains("Onboard Autonomy"))

        // Calendar permissions are granted up front, so the button goes straight to the
        // confirmation dialog.
        shadowOf(Browse.app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
        Browse.tap(a, R.id.favorite_presentation_rv, "Gravity-Assist", R.id.presentation_btn_toggle_calendar)
        assertEquals(Browse.app.getString(R.string.add_to_calendar_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        Browse.tap(a, R.id.favorite_presentation_rv, "Onboard Autonomy")
        assertEquals("3.0102 Onboard Autonomy for Long-Range Rover Traverses", Browse.details(a))
        Browse.back(a)

        // Replaces the server favorites with only 303; the refresh must drop the two shown before.
        Browse.serverFavorites(token, 303)
        Browse.refresh(a)
        Browse.drawer(a, R.id.menu_favorites)
        rows = Browse.rows(a, R.id.favorite_presentation_rv)
        assertTrue(rows.toString(), rows.size == 1 && rows[0].contains("Hyperspectral"))
    }

    @Test
    fun favoritesShownAgainAfterTheAppReturnsDoNotAskForTheCalendarAgain() {
        val c = Browse.launchHome()
        val a = c.get()
        Browse.serverFavorites(AppDevice.server!!.tokenOf("attendee")!!, 202)
        Browse.logIn("attendee")
        Browse.refresh(a)
        Browse.drawer(a, R.id.menu_favorites)
        shadowOf(Browse.app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
        Browse.tap(a, R.id.favorite_presentation_rv, "Gravity-Assist", R.id.presentation_btn_toggle_calendar)
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        asked.dismiss()
        Browse.leaveAndReturn(c)
        // The same dialog object must still be the latest one, so returning did not show the
        // calendar prompt again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === asked)
    }
}
