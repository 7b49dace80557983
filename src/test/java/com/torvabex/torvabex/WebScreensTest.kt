/*
 * Checks the drawer's web screens: the stream, the on-site logistics and the QR code page. The QR
 * item appears only once a user is signed in. Each screen must load its page and show a progress
 * bar. Links within the site load in place, while other hosts go to an ACTION_VIEW intent. A link
 * that no app can open leaves the screen open. Offline, the pages are read from the cache with no
 * bar.
 */
package com.torvabex.torvabex

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.User
import com.torvabex.torvabex.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    /**
     * This is a getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val stream = "http://www.conference-site.example/conference/stream"
    private val logistics = "https://conference.example/onsite-info"
    private val qr = "https://conference.example/participant/qr-code"

    private fun drawer(activity: MainActivity) = activity.findViewById<NavigationView>(R.id.drawer)

    /** Taps a drawer item the user can see and returns the web screen it opens. */
    private fun openWeb(activity: MainActivity, id: Int): WebView {
        // performIdentifierAction would run a hidden item too, so a hidden item fails here
        // instead.
        check(drawer(activity).menu.findItem(id).isVisible) { "not in the drawer" }
        val before = activity.findViewById<WebView>(R.id.webview)
        drawer(activity).menu.performIdentifierAction(id, 0)
        // The wait ends only on a WebView other than the one shown before the tap, so a screen
        // left from the previous item does not count.
        check(AppDevice.waitFor { activity.findViewById<WebView>(R.id.webview).let { it != null && it !== before } })
        return activity.findViewById(R.id.webview)
    }

    private fun bar(activity: MainActivity) = activity.findViewById<View>(R.id.webview_progressbar).visibility

    @Test
    fun webScreensLoadTheirPagesKeepTheirSiteAndSendOtherHostsToTheBrowser() {
        val activity = AppDevice.launchHome()
        // Before login the QR item is hidden.
        assertFalse(drawer(activity).menu.findItem(R.id.menu_qr).isVisible)
        drawer(activity).menu.performIdentifierAction(R.id.menu_login, 0)
        check(AppDevice.waitFor { activity.findViewById<EditText>(R.id.login_username)?.isShown == true })
        activity.findViewById<EditText>(R.id.login_username).setText("attendee")
        activity.findViewById<EditText>(R.id.login_password).setText("attendee-pass")
        activity.findViewById<Button>(R.id.login_button).performClick()
        // The QR item turning visible shows that the login has finished.
        check(AppDevice.waitFor { drawer(activity)?.menu?.findItem(R.id.menu_qr)?.isVisible == true })
        // The server gives the same token at every login, so the expected header can be built from
        // the token it holds.
        val auth = mapOf("Authorization" to "Token token=" + AppDevice.server!!.tokenOf("attendee"))

        for ((item, page) in listOf(R.id.menu_stream to stream, R.id.menu_big_sky_logistics to logistics, R.id.menu_qr to qr)) {
            val web = openWeb(activity, item)
            val shadow = shadowOf(web)
            val client = shadow.webViewClient
            assertEquals(page, shadow.lastLoadedUrl)
            assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
            assertEquals(View.VISIBLE, bar(activity))
            // Only the QR page carries the token header.
            if (item == R.id.menu_qr) assertEquals(auth, shadow.lastAdditionalHttpHeaders)

            // A link of the site redirecting the first load stays in the view; the bar waits for
            // the final page.
            client.onPageStarted(web, page, null)
            // True means the client took over the link and loaded it in the same view, which the
            // next line confirms.
            assertTrue(client.shouldOverrideUrlLoading(web, "$page/next"))
            assertEquals("$page/next", shadow.lastLoadedUrl)
            if (item == R.id.menu_qr) assertEquals(auth, shadow.lastAdditionalHttpHeaders)
            // The first page finishing leaves the bar visible, since the redirect started a later
            // load.
            client.onPageFinished(web, page)
            assertEquals(View.VISIBLE, bar(activity))
            client.onPageFinished(web, "$page/next")
            assertEquals(View.GONE, bar(activity))

            // A foreign host is also consumed, but the view's URL stays put and an ACTION_VIEW
            // intent for it is started instead.
            assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"))
            assertEquals("$page/next", shadow.lastLoadedUrl)
            val browser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals("https://elsewhere.example/page", browser.dataString)
        }
    }

    @Test
    fun aLinkThatNoInstalledAppOpensLeavesTheWebScreenOpen() {
        // A stored user with the attendee's token lets the app start signed in, so the QR item is
        // shown without the login form.
        DatabaseManager(app).saveUser(User(AppDevice.startServer().tokenOf("attendee")!!, 1, true, emptyList(), null))
        val activity = AppDevice.launchHome()
        // With this set, Robolectric throws ActivityNotFoundException for an intent that no
        // activity resolves, as for the mailto link below.
        shadowOf(app).checkActivities(true)
        for (item in listOf(R.id.menu_stream, R.id.menu_big_sky_logistics, R.id.menu_qr)) {
            val web = openWeb(activity, item)
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mailto:info@conference.example"))
            assertTrue(web.isShown)
        }
    }

    @Test
    fun offlineTheWebScreensReadTheCacheWithNoProgressBar() {
        val token = AppDevice.startServer().tokenOf("attendee")!!
        DatabaseManager(app).saveUser(User(token, 1, true, emptyList(), null))
        val activity = AppDevice.launchHome()
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)

        for ((item, page) in listOf(R.id.menu_stream to stream, R.id.menu_big_sky_logistics to logistics, R.id.menu_qr to qr)) {
            // Both no active network (null) and a disconnected Wi-Fi network must count as
            // offline; each item is opened once for each.
            for (offline in listOf(null, disconnected)) {
                network.setActiveNetworkInfo(offline)
                val web = openWeb(activity, item)
                assertEquals(page, shadowOf(web).lastLoadedUrl)
                // Offline, the view prefers cached pages and uses the network only for what is not
                // cached.
                assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
                assertEquals(View.GONE, bar(activity))
            }
        }
    }
}
