/*
 * Ui gathers the helpers these Robolectric tests use to drive the conference app as a person
 * would. They launch the home screen against the local test server, log in, find schedule rows,
 * pick a day, answer dialogs and check started intents. home() keeps the activity controller so
 * close() can end it, which is why test classes calling home() pair it with close() in an @After.
 * Many helpers poll with AppDevice.waitFor, and calls whose condition never holds serve as fixed
 * pauses. ScheduleTest then checks the day list's groups, colours, calendar and PDF buttons, the
 * day spinner and the tablet layout.
 */
package com.torvabex.torvabex

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.screens.presentations.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Reading and touching the schedule screens. */
object Ui {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each access makes a new DatabaseManager over the same application.
     */
    val db get() = DatabaseManager(app)
    /**
     * The shadow records each insert and delete sent to the content resolver, which is how
     * calendar writes are observed.
     */
    val resolver get() = shadowOf(app.contentResolver)
    /**
     * Set by home() and cleared by close(); null when no activity is open.
     */
    private var launched: ActivityController<MainActivity>? = null

    /** As AppDevice.launchHome; close() ends the activity and its EventBus subscribers. */
    fun home(): MainActivity {
        // FileProvider keeps the first test's folders in a static; each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        AppDevice.startServer()
        // The controller is kept so close() can drive the same activity through its lifecycle.
        val activity = AppDevice.launch().also { launched = it }.get()
        // The day spinner showing means the schedule screen has been built.
        check(AppDevice.waitFor { activity.findViewById<View>(R.id.spinner_days)?.isShown == true })
        // Gives the window focus, as a device would once the activity is on screen.
        launched!!.windowFocusChanged(true)
        // A 500 ms pause: the condition never holds, so waitFor runs out its time.
        AppDevice.waitFor(500) { false }
        return activity
    }

    fun close() {
        // Steps through pause, stop and destroy in lifecycle order; with nothing launched, the
        // chain does nothing.
        launched?.pause()?.stop()?.destroy()
        launched = null
    }

    /** Stores the seed user as a login does (one user at a time). */
    fun logIn(user: String) {
        db.deleteUser()
        // Logs in with the user name and its "-pass" password, then stores the first user the
        // login emits.
        db.saveUser(ApiService.login(user, "$user-pass").toBlocking().first())
    }

    /**
     * A depth-first walk that includes the root and returns matches in layout order. The cast is
     * unchecked, so a mismatched type fails only when an element is used.
     */
    fun <T : View> all(view: View, id: Int): List<T> = (if (view.id == id) listOf(view as T) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { all<T>(view.getChildAt(it), id) } else emptyList())

    /** The newest presentation list on screen. */
    fun list(activity: Activity): RecyclerView = all<RecyclerView>(activity.window.decorView, R.id.presentations_recycler).last { it.isShown }

    fun row(rv: RecyclerView, position: Int): PresentationHolder {
        // A RecyclerView holds holders only for laid-out rows, so the row is scrolled into view
        // and waited for up to 2000 ms before the lookup. The cast throws if the row is still
        // missing.
        rv.scrollToPosition(position)
        AppDevice.waitFor(2000) { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position) as PresentationHolder
    }

    /**
     * Scrolls to every row in turn to read its title, so the list ends scrolled to its last row.
     */
    fun titles(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { row(rv, it).tvTitle.text.toString() }

    /**
     * Matches by substring and returns -1 when no title contains the text.
     */
    fun position(rv: RecyclerView, title: String) = titles(rv).indexOfFirst { it.contains(title) }

    fun row(rv: RecyclerView, title: String) = row(rv, position(rv, title))

    fun open(activity: Activity, title: String) {
        // Waits until the row appears in the newest list, then clicks it.
        check(AppDevice.waitFor { position(list(activity), title) >= 0 })
        row(list(activity), title).itemView.performClick()
        // Done when the details title ends with the text, which allows a prefix before it.
        check(AppDevice.waitFor { activity.findViewById<TextView>(R.id.presentation_detail_text_title)?.text?.endsWith(title) == true })
        AppDevice.waitFor(300) { false }
    }

    /** A finger on the day spinner, then the day picked from its list. */
    fun pickDay(activity: Activity, position: Int) {
        val spinner = activity.findViewById<Spinner>(R.id.spinner_days)
        // The touch comes before the selection, as a finger reaches the spinner before a day is
        // chosen.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        spinner.setSelection(position)
        AppDevice.waitFor(1000) { false }
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun back(activity: Activity) {
        activity.onBackPressed()
        AppDevice.waitFor(500) { false }
    }

    fun menu(activity: Activity) = activity.findViewById<Toolbar>(R.id.app_bar).menu

    fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Throws ClassCastException unless the view's background is a ColorDrawable.
     */
    fun color(view: View) = (view.background as ColorDrawable).color

    fun color(id: Int) = ContextCompat.getColor(app, id)

    /**
     * With both calendar permissions granted, the calendar button skips the permission request.
     */
    fun grantCalendar() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)

    /** Answers the calendar dialog with its positive button; returns its message. */
    fun confirmCalendarDialog(): String {
        check(AppDevice.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDevice.waitFor(500) { false }
        // The message is read after the click, from the dialog that was shown.
        return shadowOf(dialog).message.toString()
    }

    /** The viewer started on the file downloaded under the external files folder. */
    fun openedFile(name: String) {
        val seen = ArrayList<Intent>()
        // Each started activity is taken off the queue into seen until the newest is a VIEW
        // intent; on timeout, the failure message lists them all.
        check(AppDevice.waitFor { shadowOf(app).nextStartedActivity?.let { seen += it }; seen.lastOrNull()?.action == Intent.ACTION_VIEW }) { seen.toString() }
        val intent = seen.last()
        assertEquals("application/pdf", intent.type)
        // The file is served through the app's FileProvider authority under its external_files
        // path.
        assertEquals("content://${app.packageName}.provider/external_files/$name", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The download must have left a non-empty file in the app's external files folder.
        assertTrue(File(app.getExternalFilesDir(null), name).length() > 0)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @After
    fun close() = Ui.close()

    @Test
    fun todayIsGroupedByTimeColouredAndMarkedWithCalendarAndPdfButtonsAndTheSpinnerSwitchesDay() {
        val activity = Ui.home()
        val rv = Ui.list(activity)
        val adapter = rv.adapter as PresentationsAdapter
        // The first day of the schedule holds eight rows.
        assertEquals(8, adapter.itemCount)
        val keynote = Ui.position(rv, "Constellations on a Budget")
        val modified = Ui.row(rv, "Fault Containment in Partitioned Flight Software")
        // Equal header ids put the keynote and the modified talk under one time group; the third
        // talk belongs to a different group.
        assertEquals(adapter.getHeaderId(keynote), adapter.getHeaderId(modified.adapterPosition))
        assertNotEquals(adapter.getHeaderId(keynote), adapter.getHeaderId(Ui.position(rv, "Gravity-Assist Sequences")))
        val header = adapter.onCreateHeaderViewHolder(rv) as PresentationGroupHolder
        // Binding a header at a row's position shows that row's start time.
        adapter.onBindHeaderViewHolder(header, keynote)
        assertEquals("10:00 AM", header.tvTitle.text.toString())
        adapter.onBindHeaderViewHolder(header, Ui.position(rv, "Lunch"))
        assertEquals("12:00 PM", header.tvTitle.text.toString())

        val row = Ui.row(rv, keynote)
        // The colour strip shows the track, and the row background shows the subtype.
        assertEquals(Ui.color(R.color.color_track_2), Ui.color(row.colorView))
        assertEquals(Ui.color(R.color.color_presentation_keynote), Ui.color(row.itemView))
        val canceled = Ui.row(rv, "Aerocapture Corridors at Venus")
        // A canceled talk is struck through and gets the canceled background; a modified one keeps
        // plain text with its own colour.
        assertTrue(canceled.tvTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(Ui.color(R.color.color_presentation_canceled), Ui.color(canceled.itemView))
        assertTrue(modified.tvTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG == 0)
        assertEquals(Ui.color(R.color.color_presentation_modified), Ui.color(modified.itemView))

        Ui.grantCalendar()
        Ui.row(rv, keynote).ivCalendar.performClick()
        assertEquals(Ui.app.getString(R.string.add_to_calendar_msg), Ui.confirmCalendarDialog())
        // Exactly one calendar insert is made, and it carries the talk's title.
        assertEquals("Constellations on a Budget", Ui.resolver.insertStatements.single().contentValues.getAsString("title"))
        assertEquals(R.drawable.added_event, Ui.icon(Ui.row(rv, keynote).ivCalendar))
        // The stored calendar id is what lets the same button remove the event later; it returns
        // to 0 after removal.
        assertTrue(Ui.db.fetchPresentations().first { it.presentationId == 201 }.calendarId > 0)
        Ui.row(rv, keynote).ivCalendar.performClick()
        assertEquals(Ui.app.getString(R.string.remove_from_calendar_msg), Ui.confirmCalendarDialog())
        assertEquals(1, Ui.resolver.deleteStatements.size)
        // The icon switches back to the add drawable after removal.
        assertEquals(R.drawable.add_event, Ui.icon(Ui.row(rv, keynote).ivCalendar))
        assertEquals(0L, Ui.db.fetchPresentations().first { it.presentationId == 201 }.calendarId)

        Ui.row(rv, "Returning to the Moon to Stay").ivDownload.performClick()
        // Downloading a plenary's file opens it in a PDF viewer.
        Ui.openedFile("plenary-101.pdf")

        Ui.pickDay(activity, 1)
        // After the second day is picked, the list shows that day's talks.
        assertTrue(AppDevice.waitFor { Ui.titles(Ui.list(activity)).any { it.endsWith("Talking Across the Solar System") } })
    }

    /**
     * The large qualifier selects the tablet layout, where the list and the details share the
     * screen.
     */
    @Test
    @Config(qualifiers = "large")
    fun onATabletTheDayListOpensDetailsBesideIt() {
        val activity = Ui.home()
        Ui.pickDay(activity, 1)
        Ui.open(activity, "A Compact Hyperspectral Imager for Wildfire Monitoring")
        // The list stays shown after a talk is opened.
        assertTrue(Ui.list(activity).isShown)
        assertTrue(AppDevice.screenTexts(activity).contains("Samuel Adeyemi"))
    }

    @Test
    fun aCancelledCalendarPermissionRequestLeavesTheScheduleAsItWas() {
        val activity = Ui.home()
        Ui.row(Ui.list(activity), "Constellations on a Budget").ivCalendar.performClick()
        // Without granted permissions, the click starts the permission request, and a canceled
        // result is fed back to it.
        val request = shadowOf(Ui.app).nextStartedActivity
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        AppDevice.waitFor(300) { false }
        // No calendar insert was made.
        assertTrue(Ui.resolver.insertStatements.isEmpty())
        assertTrue(Ui.list(activity).isShown)
    }

    @Test
    @Config(qualifiers = "large")
    fun onATabletTheTalkRunningNowOpensWhenTalksFollowBackToBack() {
        val activity = Ui.home()
        val format = java.text.SimpleDateFormat("yyyy-MM-dd").apply { timeZone = java.util.TimeZone.getTimeZone("America/Boise") }
        // The talks must fall on one conference day: near midnight, the test waits for the new day.
        while (format.format(System.currentTimeMillis() - 300000) != format.format(System.currentTimeMillis() + 300000)) Thread.sleep(1000)
        val now = System.currentTimeMillis()
        format.applyPattern("yyyy-MM-dd HH:mm:ss")
        fun at(minutes: Int) = format.format(java.util.Date(now + minutes * 60000L))
        // Three Paper talks are placed two minutes apart: i=0 runs from −3 to −1 minutes, i=1 from
        // −1 to +1, and i=2 from +1 to +3. Only talks[1] covers the current moment.
        val talks = Ui.db.fetchPresentations().filter { it.presentationSubtype == "Paper" }.take(3)
                .mapIndexed { i, p -> p.copy(startTime = at(-3 + 2 * i), endTime = at(-1 + 2 * i)) }
        // The whole schedule is replaced, so only these three talks are stored.
        Ui.db.deletePresentations()
        Ui.db.savePresentations(talks)
        // Logging out builds the home screen again from the stored schedule.
        Ui.logIn("attendee")
        // Rebuilds the options menu for the stored user, then pauses for 300 ms.
        activity.invalidateOptionsMenu()
        AppDevice.waitFor(300) { false }
        activity.findViewById<NavigationView>(R.id.drawer).menu.performIdentifierAction(R.id.menu_login, 0)
        // Passes once the details pane shows the talk running now.
        assertTrue(AppDevice.waitFor { Browse.details(activity)?.endsWith(talks[1].presentationTitle) == true })
    }
}
