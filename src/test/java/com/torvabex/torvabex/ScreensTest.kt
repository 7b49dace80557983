/*
 * Drives the drawer screens that show no schedule: the maps, the sponsors and the privacy policy.
 * Each test launches the home screen and opens a drawer item after checking the user can see it.
 * It then reads the result from Glide's request on the map view, from the sponsor list's
 * decorations and drawn header text, or from the browser intent the app started.
 */
package com.torvabex.torvabex

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.GenericRequest
import com.google.android.material.navigation.NavigationView
import com.torvabex.torvabex.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Taps a drawer item the user can see. */
    private fun open(activity: MainActivity, id: Int) {
        val item = activity.findViewById<NavigationView>(R.id.drawer).menu.findItem(id)
        // Fails with the item's title when the drawer hides the item for the current user, instead
        // of performing an action a user could not reach.
        check(item.isVisible) { "${item.title} is not in the drawer" }
        activity.findViewById<NavigationView>(R.id.drawer).menu.performIdentifierAction(id, 0)
    }

    /**
     * The drawable resource shown in the map view, once its bitmap is set: Glide 3 keeps the
     * finished request, and the model it loaded, in the view's tag.
     */
    private fun shownMap(activity: MainActivity): Any? {
        val screen = activity.findViewById<ViewGroup>(R.id.controller_main)
        // The map image is taken as the last child of the main container; any other view there
        // gives null.
        val view = screen.getChildAt(screen.childCount - 1) as? ImageView
        val request = view?.tag as? GenericRequest<*, *, *, *>
        // Returns null until the bitmap is set and the request has finished, so waitFor keeps
        // polling.
        if (view?.drawable !is BitmapDrawable || request?.isComplete != true) return null
        // The model field is private, so it is read by reflection; for these maps it holds the
        // drawable resource id.
        return GenericRequest::class.java.getDeclaredField("model").apply { isAccessible = true }.get(request)
    }

    @Test
    fun mapShowsTheMapPickedInTheSpinner() {
        val activity = AppDevice.launchHome()
        open(activity, R.id.menu_map)
        val spinner = activity.findViewById<Spinner>(R.id.spinner_maps)
        assertTrue(AppDevice.waitFor { spinner.isShown })
        // The spinner's entries, in order.
        assertEquals(listOf("Rooms map", "Resort map", "Street map"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        listOf(R.drawable.map_rooms, R.drawable.map_resort, R.drawable.map_streets).forEachIndexed { position, map ->
            spinner.setSelection(position)
            // Each selection must load its own drawable; the message names the failing position.
            assertTrue("map $position", AppDevice.waitFor { shownMap(activity) == map })
        }
    }

    @Test
    fun sponsorsShowTheirLogosUnderGroupHeadersAndATapOpensTheSite() {
        val activity = AppDevice.launchHome()
        open(activity, R.id.menu_sponsors)
        // Waits for more than two rows, since three logos are read next.
        assertTrue(AppDevice.waitFor { (activity.findViewById<RecyclerView>(R.id.sponsors_recycler)?.childCount ?: 0) > 2 })
        val list = activity.findViewById<RecyclerView>(R.id.sponsors_recycler)
        // The resource ids of the first three logos as drawn.
        val logos = (0 until 3).map { shadowOf(list.getChildAt(it).findViewById<ImageView>(R.id.row_sponsor_logo).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.sponsor_caltech, R.drawable.sponsor_swri, R.drawable.sponsor_stell), logos)
        // A group's header is drawn above its first row only.
        val layout = list.layoutManager as LinearLayoutManager
        // Row 0 starts the first group and so has header height; row 1 shares that group.
        assertTrue(layout.getTopDecorationHeight(list.getChildAt(0)) > 0)
        assertEquals(0, layout.getTopDecorationHeight(list.getChildAt(1)))
        assertEquals("Patrons", headerTexts(list).first())
        // Scrolls so row 5 is at the top, where its group's header is drawn.
        layout.scrollToPositionWithOffset(5, 0)
        assertTrue(AppDevice.waitFor { layout.findFirstVisibleItemPosition() == 5 })
        assertEquals("JR Conference Scholarship", headerTexts(list).first())

        // Tapping the top row starts a VIEW intent for that sponsor's site.
        list.getChildAt(0).performClick()
        assertTrue(AppDevice.waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.ieee.org/", browser.dataString)
    }

    /** The texts the list draws over its rows: the sticky headers. */
    private fun headerTexts(list: RecyclerView): List<String> {
        // A bitmap-backed canvas the size of the list; its shadow records each text draw in order.
        val canvas = Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888))
        list.draw(canvas)
        val drawn = shadowOf(canvas)
        // The first recorded text is the header drawn at the top.
        return (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it).text }
    }

    @Test
    fun privacyPolicyOpensTheBrowserAtItsAddress() {
        val activity = AppDevice.launchHome()
        open(activity, R.id.menu_privacy_policy)
        assertTrue(AppDevice.waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser opens the address held in the string resource.
        assertEquals(app.getString(R.string.privacy_policy_url), browser.dataString)
    }
}
