/*
 * Shows one fixed web page in a WebView hosted by a Conductor controller, with caching chosen by
 * network state. A custom client keeps links to the conference host inside the view and hands all
 * other links to an installed app. Two flags shared by the client's callbacks decide when loading
 * is over so the progress bar can be hidden. On each attach, the toolbar title is set and a
 * ControllerChangedEvent is posted.
 */
package com.torvabex.torvabex.screens.bigskylogistics

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.utils.NetworkUtil
import com.bluelinelabs.conductor.Controller

import org.greenrobot.eventbus.EventBus

class BigSkyLogisticsController : Controller() {

    /**
     * Loaded once per view creation; its host ends with the suffix checked in
     * shouldOverrideUrlLoading, so the site's own links stay in this view.
     */
    private val urlToLoad = "https://conference.example/onsite-info"

    /**
     * Assigned in onCreateView before the client is installed, so the client's callbacks can use
     * it.
     */
    private lateinit var progressBar: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_webview, container, false)

        progressBar = view.findViewById(R.id.webview_progressbar)

        with(view.findViewById<WebView>(R.id.webview)) {

            if (NetworkUtil.isNetworkConnected(applicationContext as Context)) {
                settings.cacheMode = WebSettings.LOAD_DEFAULT
            } else {
                // Offline, the cached copy is used where one exists, and the progress bar is
                // hidden at once.
                settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                progressBar.visibility = View.GONE
            }

            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            settings.javaScriptEnabled = true

            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true

            webViewClient = object : WebViewClient() {

                // Set when a new URL is requested before the current load has finished, so the
                // next onPageFinished is treated as part of that redirect.
                var redirect = false
                // False from a page start or URL request until a finish that is not a redirect.
                var loadingFinished = true

                // Links on the conference site stay in the WebView, all others open externally
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                    // With A started (loadingFinished false), a request for B sets redirect; A's
                    // finish then leaves loadingFinished false and clears redirect; B's finish
                    // sets it true and hides the bar.
                    if (!loadingFinished) {
                        redirect = true
                    }

                    loadingFinished = false

                    val uri = Uri.parse(url)

                    // A URL with no host counts as outside the site and takes the external branch.
                    val isTorvaBexLink = uri?.host?.endsWith("conference.example") ?: false

                    if (isTorvaBexLink) {
                        view.loadUrl(url)
                    } else {
                        // A link that no installed app opens is left, and the page stays.
                        try {
                            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (e: ActivityNotFoundException) {
                        }
                    }

                    // True in both branches, so the WebView never loads a URL by itself; site
                    // links load only through the explicit loadUrl above.
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    if (!redirect) {
                        loadingFinished = true
                    }

                    if (loadingFinished && !redirect) {
                        progressBar.visibility = View.GONE
                    } else {
                        redirect = false;
                    }
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                    loadingFinished = false
                }

                override fun onLoadResource(view: WebView, url: String) {
                    super.onLoadResource(view, url)
                }
            }

            loadUrl(urlToLoad)
        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Sets the title both on the app_bar toolbar and on the support action bar; the cast
        // requires the host activity to be MainActivity.
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = resources?.getString(R.string.title_big_sky_logistics)
        (activity as MainActivity).supportActionBar?.title = resources?.getString(R.string.title_big_sky_logistics)

        EventBus.getDefault().post(ControllerChangedEvent())
    }
}
