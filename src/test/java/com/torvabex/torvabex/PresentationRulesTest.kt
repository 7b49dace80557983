/*
 * Checks the schedule's ordering and search rules against four hand-built presentations, each
 * missing or differing in one field. It covers the comparators, the autocomplete filter,
 * DateUtil's parsing and formatting, and which details-screen menu items each role sees. The first
 * three tests work on plain objects. The last one drives the home activity through Ui, which is
 * why close() runs after every test to end whatever activity Ui opened.
 */
package com.torvabex.torvabex

import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.screens.main.*
import com.torvabex.torvabex.utils.DateUtil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PresentationRulesTest {
    private val early = Presentation(presentationId = 1, startTime = "2024-05-02 09:00:00", presentationNumber = "2.0102",
            presentationSubtype = "Paper", presentationTitle = "Moon Base", presentationAuthors = listOf("Ada Lovelace"))
    private val late = Presentation(presentationId = 2, startTime = "2024-05-02 14:00:00", presentationNumber = "2.0101",
            presentationSubtype = "Keynote", presentationTitle = "Orbits", presentationDescription = "Lunar orbits for a moon base")
    private val untimed = Presentation(presentationId = 3, startTime = null, presentationNumber = "10.01",
            presentationSubtype = "Poster", presentationTitle = "Posters", presentationAuthors = listOf("Grace Hopper"))
    /**
     * The break has no number and an empty subtype, so it exercises the missing-value case in both
     * the number order and the subtype order.
     */
    private val unnumbered = Presentation(presentationId = 0, startTime = "2024-05-02 10:00:00", presentationSubtype = "",
            presentationTitle = "Break", presentationAuthors = listOf("Ada Lovelace"))
    private val all = listOf(early, late, untimed, unnumbered)

    @After
    fun close() = Ui.close()

    @Test
    fun comparatorsOrderByTheirFieldWithMissingValuesFirst() {
        for (byStart in listOf(OnCreateViewStartTimeComparator(), OnQueryTextSubmitStartTimeComparator(),
                ShowPresentationsScreenStartTimeComparator1(), ShowPresentationsScreenStartTimeComparator2(),
                ShowRoomsScreenStartTimeComparator())) {
            // Missing start times come first, then clock order: untimed (no start), early at
            // 09:00, unnumbered at 10:00, late at 14:00.
            assertEquals(listOf(untimed, early, unnumbered, late), all.sortedWith(byStart))
        }
        for (byNumber in listOf(OnQueryTextSubmitNumberComparator(), ShowRoomsScreenNumberComparator(), ShowTracksScreenNumberComparator())) {
            // Numbers compare as text, not as numbers: "10.01" sorts before "2.0101" because '1'
            // precedes '2', and "2.0101" comes before "2.0102". The unnumbered break leads.
            assertEquals(listOf(unnumbered, untimed, late, early), all.sortedWith(byNumber))
        }
        // The empty subtype sorts first, then "Keynote", "Paper" and "Poster" in alphabetical
        // order.
        assertEquals(listOf(unnumbered, late, early, untimed), all.sortedWith(OnQueryTextSubmitSubtypeComparator()))
    }

    private fun suggest(text: String): List<Presentation> {
        val adapter = AutocompletePresentationAdapter(Ui.app, all)
        var done = false
        // Filtering runs off the calling thread. The listener flips done when results are
        // published, and check() fails the test if that never happens within AppDevice.waitFor's
        // limit.
        adapter.filter.filter(text) { done = true }
        check(AppDevice.waitFor { done })
        return adapter.filteredPresentations.toList()
    }

    @Test
    fun suggestionsMatchTitleDescriptionOrAuthorIgnoringCaseAndSortByStartTime() {
        assertEquals(listOf(early, late), suggest("MOON base"))
        // Surrounding spaces are trimmed before matching, and the late talk is found through its
        // description alone.
        assertEquals(listOf(late), suggest("  lunar "))
        // The unnumbered break lists the same author but is left out, so a non-empty query does
        // not return it.
        assertEquals(listOf(early), suggest("lovelace"))
        assertEquals(listOf(untimed), suggest("hopper"))
        assertEquals(emptyList<Presentation>(), suggest("no such talk"))
        // An empty query returns the list as passed in, in its original order rather than sorted
        // by start time.
        assertEquals(all, suggest(""))
    }

    @Test
    fun datesAreReadAndShownAsConferenceTime() {
        assertEquals("02:05 PM", DateUtil.convertISODateToTime("2024-05-02 14:05:00"))
        // Noon shows as 12 PM, not 00 PM.
        assertEquals("12:30 PM", DateUtil.convertISODateToTime("2024-05-02 12:30:00"))
        assertEquals("Thu, May 2", DateUtil.convertISODateToDay("2024-05-02 23:30:00"))
        assertEquals("2:05 p.m.", DateUtil.getFormattedHourFromDate("2024-05-02 14:05:00"))
        assertEquals("Thu, May 02", DateUtil.getFormattedDayFromDate("2024-05-02 01:00:00"))
        assertEquals("N/A", DateUtil.getFormattedHourFromDate(null))
        // The month is zero-based as in Calendar: 0 becomes "01".
        assertEquals("2024-01-05", DateUtil.getFormattedDayFromCalendar(2024, 0, 5))
        // The date-only parser drops the time of day, so its result equals the full parser's
        // result at midnight.
        assertEquals(DateUtil.getCalendarFromDateTimeString("2024-05-02 00:00:00"), DateUtil.getCalendarFromDateString("2024-05-02 14:05:00"))
        // The first date is earlier by more than Int.MAX_VALUE milliseconds, and the result is
        // pinned at Int.MIN_VALUE rather than wrapping to a positive number.
        assertEquals(Int.MIN_VALUE, DateUtil.compareTimes(Date(0), Date(Long.MAX_VALUE)))
    }

    @Test
    fun downloadShowsOnlyInTheIntervalAndAttendeesCountOnlyToTheChairOrAboveTrackOrganizer() {
        val activity = Ui.home()
        Ui.open(activity, "Constellations on a Budget")
        // Returns the pair (download visible, edit-attendees-count visible) for the given role, or
        // for no stored user when the role is null.
        fun shown(user: String?): Pair<Boolean, Boolean> {
            if (user == null) Ui.db.deleteUser() else Ui.logIn(user)
            activity.invalidateOptionsMenu()
            // The condition never holds, so this is a fixed 300 ms pause that lets the rebuilt
            // menu take effect.
            AppDevice.waitFor(300) { false }
            val menu = Ui.menu(activity)
            return menu.findItem(R.id.action_download).isVisible to menu.findItem(R.id.action_edit_attendees_count).isVisible
        }
        assertEquals(false to false, shown(null))
        assertEquals(true to false, shown("attendee"))
        // A chair sees the count item but not the download.
        assertEquals(false to true, shown("chair"))
        assertEquals(true to true, shown("organizer"))
        assertEquals(false to false, shown("guest"))
        Ui.back(activity)
        Ui.open(activity, "Fault Containment in Partitioned Flight Software")
        // On this talk the same chair sees neither item, so both items depend on the presentation
        // as well as the role.
        assertEquals(false to false, shown("chair"))
    }
}
