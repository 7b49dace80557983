/*
 * Robolectric tests under the large qualifier. They browse tracks, rooms, speakers and favorites
 * through the Browse helpers against the local server that AppDevice starts, and check what the
 * right-hand pane shows beside each list. Each test launches the app afresh. The Before method
 * clears the static selections that MainController keeps, and the After method empties the
 * attendee's favorites on the server, so tests that set favorites do not leak into others.
 */
package com.torvabex.torvabex

import android.view.View
import android.view.ViewGroup
import com.torvabex.torvabex.screens.main.MainController
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The same browsing on a big screen, where a list and what it opens are side by side. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "large")
class BrowseTabletTest {
    @After
    fun serverBackUpAndFavoritesCleared() {
        // Runs after every test and starts the server again if a test stopped it. Calling
        // serverFavorites with no ids leaves the attendee's list empty.
        Browse.serverFavorites(AppDevice.startServer().tokenOf("attendee")!!)
    }

    /** The selections a big screen reopens last for the life of the process: a new one has none. */
    @Before
    fun freshProcess() {
        MainController.selectedTrackId = null
        MainController.selectedRoomId = null
        MainController.selectedSpeakerId = null
    }

    @Test
    fun tracksOpenSessionsBesideAndPlenaryAndJuniorTracksTheirPresentationsWithDetails() {
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_tracks)
        Browse.tap(a, R.id.tracks_recycler, "2.01 Mission Architecture")
        // Waits for the first session's details to show beside the list before tapping; the
        // returned title is not checked here.
        Browse.details(a)
        Browse.tap(a, R.id.presentations_recycler, "Aerocapture")
        assertEquals("2.0103 Aerocapture Corridors at Venus", Browse.details(a))
        Browse.back(a)

        Browse.tap(a, R.id.tracks_recycler, "1. Plenary")
        Browse.details(a)
        Browse.tap(a, R.id.presentations_recycler, "Talking Across")
        assertEquals("Talking Across the Solar System", Browse.details(a))
        Browse.back(a)

        Browse.tap(a, R.id.tracks_recycler, "15. Junior")
        Browse.details(a)
        Browse.tap(a, R.id.presentations_recycler, "Weather Balloon")
        assertEquals("Building a Weather Balloon Tracker", Browse.details(a))
        Browse.back(a)
        // Avionics has sessions, so its rows replace the track list in the same recycler, and both
        // sessions must be listed.
        Browse.tap(a, R.id.tracks_recycler, "3. Avionics")
        val rows = Browse.rows(a, R.id.tracks_recycler)
        assertTrue(rows.toString(), rows.any { it.startsWith("3.01 Flight Software") } && rows.any { it.startsWith("3.02 Sensors") })
    }

    @Test
    fun thePlenaryTracksCalendarButtonAddsTheEvent() {
        val a = AppDevice.launchHome()
        Ui.grantCalendar()
        Browse.drawer(a, R.id.menu_tracks)
        Browse.tap(a, R.id.tracks_recycler, "1. Plenary")
        // The last argument taps the calendar button inside the row instead of the row itself.
        Browse.tap(a, R.id.presentations_recycler, "Talking Across", R.id.presentation_btn_toggle_calendar)
        Ui.confirmCalendarDialog()
        // Exactly one insert must reach the calendar provider, and it must carry the
        // presentation's title.
        assertEquals("Talking Across the Solar System", Ui.resolver.insertStatements.single().contentValues.getAsString("title"))
        assertTrue(Browse.rows(a, R.id.presentations_recycler).any { it.contains("Talking Across") })
    }

    @Test
    fun roomsShowTheFirstRoomsScheduleBesideAndOpenDetails() {
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_rooms)
        val first = Browse.rows(a, R.id.presentations_recycler)
        // With no room tapped, the first room's schedule already shows, and it holds one
        // presentation.
        assertTrue(first.toString(), first.size == 1 && first[0].contains("Radiation Testing"))
        Browse.tap(a, R.id.rooms_recycler, "Madison")
        Browse.tap(a, R.id.presentations_recycler, "Fault Containment")
        assertEquals("3.0101 Fault Containment in Partitioned Flight Software", Browse.details(a))
    }

    @Test
    fun speakersShowTheFirstSpeakersPresentationsBesideAndOpenDetails() {
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_speakers)
        val first = Browse.rows(a, R.id.presentations_recycler)
        // The first speaker's two presentations show before any tap, in this order.
        assertTrue(first.toString(), first.size == 2 && first[0].contains("Where Should Humans") && first[1].contains("Hyperspectral"))
        Browse.tap(a, R.id.speakers_recycler, "Tanaka, Mei")
        Browse.tap(a, R.id.presentations_recycler, "Onboard Autonomy")
        assertEquals("3.0102 Onboard Autonomy for Long-Range Rover Traverses", Browse.details(a))
    }

    @Test
    fun aTrackOrSpeakerPickedBeforeTheAppLeftIsNotOpenedAgainWhenItReturns() {
        // Browse.launchHome keeps the controller that leaveAndReturn needs to pause and restart
        // the activity.
        val c = Browse.launchHome()
        fun keptAfterReturning(item: Int, list: Int, row: String, opened: Int) {
            Browse.drawer(c.get(), item)
            Browse.tap(c.get(), list, row)
            // The pane view is looked up before leaving. The check is therefore that this same
            // view is still shown after returning, not that a new pane was opened.
            val pane = c.get().findViewById<ViewGroup>(R.id.controller_right).findViewById<View>(opened)
            Browse.leaveAndReturn(c)
            assertTrue(pane.isShown)
        }
        keptAfterReturning(R.id.menu_tracks, R.id.tracks_recycler, "3. Avionics", R.id.tracks_recycler)
        keptAfterReturning(R.id.menu_speakers, R.id.speakers_recycler, "Tanaka, Mei", R.id.presentations_recycler)
    }

    @Test
    fun favoritesOpenTheFirstDetailsBeside() {
        val token = AppDevice.startServer().tokenOf("attendee")!!
        // Favorites 202 and 302 are set on the server and the user is stored before launch, so the
        // first launch already has them.
        Browse.serverFavorites(token, 202, 302)
        Browse.logIn("attendee")
        val a = AppDevice.launchHome()
        Browse.drawer(a, R.id.menu_favorites)
        // The first favorite's details open beside the list without a tap.
        assertEquals("2.0102 Gravity-Assist Sequences for Ice Giant Orbiters", Browse.details(a))
        Browse.tap(a, R.id.favorite_presentation_rv, "Onboard Autonomy")
        assertEquals("3.0102 Onboard Autonomy for Long-Range Rover Traverses", Browse.details(a))
    }
}
