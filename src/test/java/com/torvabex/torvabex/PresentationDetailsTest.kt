/*
 * Exercises the presentation details screen: favoriting with its reminder alarm, and adding to and
 * removing from the calendar once the permission is granted. It also covers the chair's attendee
 * count dialog, paper downloads, and the read more, view all and bio screens. Each test starts
 * from the home screen and opens details by title. It checks the results through views, the test
 * server's recorded posts, scheduled alarms and the calendar statements made through the content
 * resolver. close runs after every test.
 */
package com.torvabex.torvabex

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Conductor
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonParser
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.DateUtil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PresentationDetailsTest {
    private val imager = "A Compact Hyperspectral Imager for Wildfire Monitoring"
    /**
     * Alarms scheduled through the shadowed AlarmManager, read anew on each access.
     */
    private val alarms get() = shadowOf(Ui.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @After
    fun close() = Ui.close()

    /**
     * Taps the favorite button, then pauses 1500 ms so the work it starts can finish before the
     * checks.
     */
    private fun favorite(activity: Activity) {
        activity.findViewById<FloatingActionButton>(R.id.presentation_detail_favorite_button).performClick()
        AppDevice.waitFor(1500) { false }
    }

    @Test
    fun favoriteNeedsLoginThenPostsStoresAndSetsOrCancelsTheReminder() {
        val activity = Ui.home()
        Ui.pickDay(activity, 1)
        Ui.open(activity, imager)
        favorite(activity)
        // Without a user, favoriting opens the login screen instead of posting.
        assertTrue(activity.findViewById<View>(R.id.login_username)?.isShown == true)
        Ui.back(activity)

        Ui.logIn("attendee")
        // True only when presentation 303 is a favorite both on the server and in the local store.
        val saved = { AppDevice.server!!.favoritesOf(AppDevice.server!!.tokenOf("attendee")!!).any { it["presentation_id"].asInt == 303 } &&
                Ui.db.fetchFavorites().any { it.presentationId == 303 } }
        val fab = activity.findViewById<FloatingActionButton>(R.id.presentation_detail_favorite_button)
        // The reminder is expected 900000 ms, fifteen minutes, before the start time: for a 10:00
        // start it would fall at 09:45.
        val reminderAt = DateUtil.getCalendarFromDateTimeString(Ui.db.fetchPresentations().first { it.presentationId == 303 }.startTime).timeInMillis - 900000L
        favorite(activity)
        assertTrue(saved())
        // The first tap sets the favorite, an alarm at that time and the filled star; the second
        // tap undoes all three.
        assertTrue(alarms.any { it.triggerAtTime == reminderAt })
        assertEquals(R.drawable.ic_star, Ui.icon(fab))

        favorite(activity)
        assertFalse(saved())
        assertFalse(alarms.any { it.triggerAtTime == reminderAt })
        assertEquals(R.drawable.ic_star_border, Ui.icon(fab))
    }

    @Test
    fun calendarAfterPermissionThenDownloadAndAttendeesCount() {
        val activity = Ui.home()
        Ui.logIn("chair")
        Ui.open(activity, "Constellations on a Budget")
        assertTrue(Ui.text(activity, R.id.presentation_detail_text_scheduled_on).endsWith("@ 10:00 a.m. in Jefferson"))
        val calendar = activity.findViewById<ImageView>(R.id.btn_toggle_calendar)
        calendar.performClick()
        // Without the permission, the tap starts the permission request, which lists
        // WRITE_CALENDAR, and inserts nothing.
        assertTrue(shadowOf(Ui.app).nextStartedActivity.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains(Manifest.permission.WRITE_CALENDAR))
        assertTrue(Ui.resolver.insertStatements.isEmpty())
        Ui.grantCalendar()
        // With the permission, a confirmed tap inserts one event titled after the presentation; a
        // second confirmed tap deletes it, and the icon follows each state.
        calendar.performClick()
        Ui.confirmCalendarDialog()
        assertEquals("Constellations on a Budget", Ui.resolver.insertStatements.single().contentValues.getAsString("title"))
        assertEquals(R.drawable.added_event, Ui.icon(calendar))
        calendar.performClick()
        Ui.confirmCalendarDialog()
        assertEquals(1, Ui.resolver.deleteStatements.size)
        assertEquals(R.drawable.add_event, Ui.icon(calendar))

        // The chair may set the count of the session's talks but has no download interval.
        val menu = Ui.menu(activity)
        // Only these two items are visible for the chair, in this order, so download is hidden.
        assertEquals(listOf(R.id.action_search, R.id.action_edit_attendees_count),
                (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId })
        menu.performIdentifierAction(R.id.action_edit_attendees_count, 0)
        AppDevice.waitFor(300) { false }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // A value of 42 with the no-show switch turned on is expected to be posted as count 42 and
        // not_show 1 for presentation 201.
        dialog.customView!!.findViewById<NumberPicker>(R.id.number_picker).value = 42
        dialog.customView!!.findViewById<Switch>(R.id.no_show_switch).performClick()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(AppDevice.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertEquals("Updated attendees count", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        val posted = JsonParser.parseString(AppDevice.server!!.posted["presentations/add_presentation_detail"]!!.last()).asJsonObject
        assertEquals(listOf(201, 42, 1), listOf("presentation_id", "count", "not_show").map { posted[it].asInt })

        Ui.logIn("attendee")
        // The menu is rebuilt after the user changes, so the attendee's items are the ones read.
        activity.invalidateOptionsMenu()
        AppDevice.waitFor(300) { false }
        assertTrue(Ui.menu(activity).findItem(R.id.action_download).isVisible)
        Ui.menu(activity).performIdentifierAction(R.id.action_download, 0)
        Ui.openedFile("paper-201.pdf")
    }

    @Test
    fun aPresentationWithoutAStartTimeIsAddedToTheCalendar() {
        val activity = Ui.home()
        // A copy of presentation 201 with no start time; the calendar insert must still happen for
        // it.
        val untimed = Ui.db.fetchPresentations().first { it.presentationId == 201 }.copy(startTime = null)
        // Opened as a search suggestion opens details.
        val main = Conductor.attachRouter(activity, activity.findViewById(R.id.controller_container), null).backstack.last().controller as MainController
        main.showPresentationDetailsScreen(untimed, false)
        AppDevice.waitFor(500) { false }
        Ui.grantCalendar()
        activity.findViewById<ImageView>(R.id.btn_toggle_calendar).performClick()
        Ui.confirmCalendarDialog()
        assertEquals("Constellations on a Budget", Ui.resolver.insertStatements.single().contentValues.getAsString("title"))
    }

    @Test
    fun readMoreViewAllAndBiosOfSpeakersAndAuthors() {
        val activity = Ui.home()
        Ui.row(Ui.list(activity), "Onboard Autonomy for Long-Range Rover Traverses").itemView.performClick()
        // Legacy text layout breaks lines only at "\n": the text is made long before the first draw.
        val description = activity.findViewById<TextView>(R.id.presentation_detail_text_description)
        description.text = "Rovers wait.\nPlanners chain drives.\nThey replan.\nThey explain.\nField tests."
        AppDevice.waitFor { activity.findViewById<View>(R.id.read_more_presentation_layout).isShown }
        // The five lines collapse to 3 shown lines once the read more row appears.
        assertEquals(3, description.maxLines)
        // Each tap flips the state: the first shows "Show less" with 9999 lines, and the second
        // returns to "Read more" with 3.
        for ((label, lines) in listOf("Show less" to 9999, "Read more" to 3)) {
            activity.findViewById<ImageView>(R.id.iv_arrow_presentation_read_more).performClick()
            assertEquals(label to lines, Ui.text(activity, R.id.tv_presentation_read_more) to description.maxLines)
        }

        // Checks speaker 0's bio, then author 1's name and affiliation; each bio screen is left
        // with back, and the last back leaves the details.
        bio(activity, R.id.rv_speakers, 0)
        assertEquals("Mei Tanaka researches autonomy for rovers and landers.", Ui.text(activity, R.id.tv_author_bio))
        Ui.back(activity)
        bio(activity, R.id.rv_authors, 1)
        assertEquals("Jonas Berg", Ui.text(activity, R.id.tv_author_name))
        assertEquals("Robotics Research Center", Ui.text(activity, R.id.tv_author_affiliation))
        Ui.back(activity)
        Ui.back(activity)

        Ui.open(activity, "Gravity-Assist Sequences for Ice Giant Orbiters")
        val authors = activity.findViewById<RecyclerView>(R.id.rv_authors)
        // With 4 authors only 3 are listed until the arrow is tapped, which lists all 4 and
        // relabels the link Hide.
        assertEquals("View All (4)", Ui.text(activity, R.id.tv_author_view_more))
        assertEquals(3, authors.adapter!!.itemCount)
        activity.findViewById<ImageView>(R.id.iv_arrow_authors_view_more).performClick()
        assertEquals(4, authors.adapter!!.itemCount)
        assertEquals("Hide", Ui.text(activity, R.id.tv_author_view_more))
    }

    @Test
    fun downloadOfAPlenaryWithoutItsPaperEntryClosesTheLoadingDialog() {
        val activity = Ui.home()
        Ui.logIn("attendee")
        // With plenaries deleted locally, the plenary has no paper entry; the loading dialog must
        // be gone after the download attempt.
        Ui.db.deletePlenaries()
        Ui.open(activity, "Returning to the Moon to Stay")
        Ui.menu(activity).performIdentifierAction(R.id.action_download, 0)
        AppDevice.waitFor(500) { false }
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun downloadFromDetailsOpenedOverOtherDetailsFetchesOnlyTheTopOnesPaper() {
        val activity = Ui.home()
        Ui.logIn("attendee")
        Ui.open(activity, "Constellations on a Budget")
        val search = Ui.menu(activity).findItem(R.id.action_search)
        // Searching from the first details opens the plenary's details over them; the download
        // must fetch only plenary-101.pdf, and after a pause paper-201.pdf must not exist among
        // the external files.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("moon", true)
        AppDevice.waitFor(1000) { false }
        Ui.open(activity, "Returning to the Moon to Stay")
        Ui.menu(activity).performIdentifierAction(R.id.action_download, 0)
        Ui.openedFile("plenary-101.pdf")
        AppDevice.waitFor(1000) { false }
        assertFalse(File(Ui.app.getExternalFilesDir(null), "paper-201.pdf").exists())
    }

    private fun bio(activity: Activity, list: Int, position: Int) {
        val rv = activity.findViewById<RecyclerView>(list)
        // Waits until the row at position is laid out, since its view holder is null before then,
        // then taps it and checks that the bio screen opens.
        AppDevice.waitFor { rv.findViewHolderForAdapterPosition(position) != null }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        check(AppDevice.waitFor { activity.findViewById<View>(R.id.tv_author_name)?.isShown == true })
    }
}
