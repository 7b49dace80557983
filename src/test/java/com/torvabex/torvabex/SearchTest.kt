/*
 * Runs the toolbar search on a Robolectric device. The first test types into the search field,
 * reads the suggestion drop-down, opens a suggested talk's details and goes back. It then submits
 * queries and checks the toolbar title and the result list, and finally checks the empty state for
 * a query with no match. The second test does the same on a large screen, where details open
 * beside the results. The helpers here open the search action before each query.
 */
package com.torvabex.torvabex

import android.app.Activity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @After
    fun close() = Ui.close()

    /**
     * Expands the search action and returns its SearchView; each call expands the same menu item
     * again.
     */
    private fun searchView(activity: Activity): SearchView {
        val item = Ui.menu(activity).findItem(R.id.action_search)
        item.expandActionView()
        // The condition is always false, so only the 300 limit bounds this call; it lets the
        // expanded view settle.
        AppDevice.waitFor(300) { false }
        return item.actionView as SearchView
    }

    private fun submit(activity: Activity, query: String) {
        // Passing true submits the query as well as setting it.
        searchView(activity).setQuery(query, true)
        AppDevice.waitFor(1000) { false }
    }

    @Test
    fun typingSuggestsAndOpensDetailsAndSubmitListsMatchesByTitleDescriptionOrAuthor() {
        val activity = Ui.home()
        val text = searchView(activity).findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        text.requestFocus()
        text.setText("moon")
        // "moon" must narrow the suggestions to exactly one row before the drop-down is read.
        assertTrue(AppDevice.waitFor { text.adapter.count == 1 })
        // Robolectric reports the action view's window as gone, so the drop-down is shown for it.
        if (!text.isPopupShowing) text.showDropDown()
        // AutoCompleteTextView keeps its drop-down in the private mPopup field and has no public
        // getter, so it is read by reflection.
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(text) as ListPopupWindow
        AppDevice.waitFor { popup.listView?.getChildAt(0) != null }
        assertEquals(listOf("Returning to the Moon to Stay"), AppDevice.texts(popup.listView!!))
        popup.listView!!.performItemClick(popup.listView!!.getChildAt(0), 0, 0)
        // Clicking row 0 should open that talk's details, which name its speaker.
        assertTrue(AppDevice.waitFor { AppDevice.screenTexts(activity).contains("Helen Okafor") })
        Ui.back(activity)

        // Each query should match exactly one talk: an upper-case name, a lower-case word, and a
        // word of a title, so matching ignores case.
        for ((query, title) in listOf("TANAKA" to "3.0102 Onboard Autonomy for Long-Range Rover Traverses",
                "uranus" to "2.0102 Gravity-Assist Sequences for Ice Giant Orbiters", "Hyperspectral" to "3.0201 A Compact Hyperspectral Imager for Wildfire Monitoring")) {
            submit(activity, query)
            // The title repeats the query as typed, so "TANAKA" stays upper-case.
            assertEquals("Search results: $query", activity.findViewById<Toolbar>(R.id.app_bar).title)
            assertEquals(listOf(title), Ui.titles(Ui.list(activity)))
            Ui.back(activity)
        }
        submit(activity, "no such talk")
        assertEquals("Search results: no such talk", activity.findViewById<Toolbar>(R.id.app_bar).title)
        // A query matching nothing leaves the results empty, and a view with the empty-state id
        // must be visible.
        assertTrue(Ui.all<View>(activity.window.decorView, R.id.tv_no_presentations).any { it.isShown })
    }

    @Test
    @Config(qualifiers = "large")
    fun onATabletResultsOpenDetailsBesideTheList() {
        val activity = Ui.home()
        submit(activity, "okafor")
        Ui.open(activity, "Returning to the Moon to Stay")
        assertTrue(AppDevice.screenTexts(activity).contains("Helen Okafor"))
        // The list still holds its one result after the details open, so they appear beside it
        // rather than replacing it.
        assertEquals(1, Ui.list(activity).adapter!!.itemCount)
    }
}
