/*
 * Shows the conference stream page inside a WebView and keeps the app's toolbar in step with this
 * screen. onCreateView builds and configures the WebView. It installs a client that decides which
 * links stay inside it and when the progress bar is hidden, then loads STREAM_URL. onAttach runs
 * each time the view is attached: it sets the bar titles and announces the change on the EventBus.
 */
package com.torvabex.torvabex.screens.stream

import android.content.ActivityNotFoundException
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

class StreamController : Controller() {

    private val STREAM_URL = "http://www.conference-site.example/conference/stream"

    private lateinit var progressBar: ProgressBar

    @Suppress("DEPRECATION")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup,
                              savedViewState: Bundle?): View {

        val view = inflater.inflate(R.layout.controller_webview, container, false)

        // Progress bar related
        progressBar = view.findViewById(R.id.webview_progressbar)

        val webview:WebView = view.findViewById(R.id.webview)

        // The cache mode is chosen once, when the view is created. With no network the WebView
        // serves cached pages where it has them, and the progress bar is hidden at once instead of
        // waiting for a finish event.
        if(NetworkUtil.isNetworkConnected(applicationContext!!)){
            webview.settings.cacheMode = WebSettings.LOAD_DEFAULT
        } else {
            webview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            progressBar.visibility = View.GONE
        }

        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.settings.javaScriptEnabled = true
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.webViewClient = object : WebViewClient() {

            // These two flags follow redirect chains so the bar is hidden only after the final
            // page. Trace: loading A sets loadingFinished to false. A redirects to B, so
            // shouldOverrideUrlLoading sees an unfinished load and sets redirect. A's finish keeps
            // the bar and clears redirect. B's finish sets loadingFinished and hides the bar.
            var loadingFinished = true
            var redirect = false

            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {

                if (!loadingFinished) {
                    redirect = true
                }

                loadingFinished = false

                val uri = Uri.parse(urlNewString)

                // Any host ending in this text counts, including subdomains. Every other host is
                // handed to whatever app handles ACTION_VIEW.
                val isWebPageOfUs = uri?.host?.endsWith("conference-site.example") == true

                if (isWebPageOfUs) {
                    // Keep the link in the browser
                    view.loadUrl(urlNewString)

                } else {
                    // launch other browser
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // A link that no installed app opens is left, and the page stays.
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                }

                // Returning true tells the WebView not to load the URL itself, because the branch
                // above has already loaded it or passed it on.
                return true
            }

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingFinished = false
            }

            override fun onPageFinished(view: WebView, url: String) {

                super.onPageFinished(view, url)

                if (!redirect) {
                    loadingFinished = true
                }

                if (loadingFinished && !redirect) {
                    progressBar.visibility = View.GONE
                } else {
                    redirect = false
                }
            }

        }
        webview.loadUrl(STREAM_URL)

        return view

    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        val toolbar:Toolbar? = router?.activity?.let { router.activity?.findViewById(R.id.app_bar) }

        toolbar?.title =  resources?.getString(R.string.title_social)

        // Throws ClassCastException if the host activity is not a MainActivity.
        val activity = activity as MainActivity
        var supportActionBar = activity.supportActionBar
        if (supportActionBar != null) {
            supportActionBar.title = resources?.getString(R.string.title_social)
        }

        EventBus.getDefault().post(ControllerChangedEvent())
    }
}
