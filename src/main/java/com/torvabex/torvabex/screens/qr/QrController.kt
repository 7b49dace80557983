/*
 * Shows a web page in a WebView and sends the stored user's token with each request to the
 * conference site. onCreateView picks a cache mode from the current connectivity. It installs a
 * WebViewClient that keeps in-site navigation inside the view through loadUrl and hands other
 * hosts to an external app, then starts the first load. The client's two flags track redirects so
 * the progress bar hides only after the final page finishes. onAttach sets the screen title and
 * posts a controller-change event on the EventBus.
 */
package com.torvabex.torvabex.screens.qr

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
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.utils.NetworkUtil
import com.bluelinelabs.conductor.Controller
import org.greenrobot.eventbus.EventBus

class QrController : Controller() {

    private lateinit var progressBar: ProgressBar
    /**
     * This start page is on the host that canReplace accepts, so later links within it also get
     * the token header.
     */
    private val urlToLoad = "https://conference.example/participant/qr-code"
    lateinit var databaseManager: DatabaseManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.controller_webview, container, false)
        databaseManager = DatabaseManager(applicationContext!!)
        progressBar = view.findViewById(R.id.webview_progressbar)
        val webview = view.findViewById<WebView>(R.id.webview)
        // Online, the normal cache policy applies. Offline, a cached copy is used when one exists,
        // and the progress bar is hidden from the start.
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
            // redirect is set when a new URL is requested before the current load has finished,
            // and loadingFinished is cleared at each page start. For example, a redirect during
            // the first load sets redirect to true. The first onPageFinished then only clears
            // redirect, and the bar hides at the second page's onPageFinished.
            var redirect = false
            var loadingFinished = true

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!loadingFinished) {
                    redirect = true
                }
                loadingFinished = false
                val parsedUri = Uri.parse(url)
                val host = parsedUri.host
                // Only the conference site itself is loaded in place (with the auth header); anything else opens externally
                val canReplace = host != null && (host == "conference.example" || host.endsWith(".conference.example"))
                if(canReplace){
                    // The URL is loaded again through loadUrl, not by returning false, so the
                    // Authorization header goes with this navigation too. Headers passed to
                    // WebView.loadUrl apply only to that one request.
                    loadUrl(view, url)
                } else {
                    val newIntent = Intent(Intent.ACTION_VIEW, parsedUri)
                    // A link that no installed app opens is left, and the page stays.
                    try {
                        view.context.startActivity(newIntent)
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                // Both branches return true, so the WebView never loads a URL on its own here.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (!redirect) {
                    loadingFinished = true
                }
                if (loadingFinished && !redirect) {
                    //HIDE LOADING IT HAS FINISHED
                    progressBar.visibility = View.GONE
                } else {
                    redirect = false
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

        loadUrl(webview, urlToLoad)
        return view
    }

    /**
     * Used by the first load and by in-site navigation. Without a stored user, the page loads with
     * no header.
     */
    fun loadUrl(webview: WebView, url: String){
        val user = databaseManager.getUser()
        if(user != null ){
            webview.loadUrl(url, mapOf("Authorization" to "Token token=${user.authToken}"))
        } else {
            webview.loadUrl(url)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The title is set on both the toolbar found in the router's activity and the support
        // action bar. The cast requires the host activity to be MainActivity.
        router.activity?.findViewById<Toolbar>(R.id.app_bar)?.setTitle(resources?.getString(R.string.title_qr))
        val actionBar = (activity as MainActivity).supportActionBar
        actionBar?.title = resources?.getString(R.string.title_qr)
        EventBus.getDefault().post(ControllerChangedEvent())
    }
}
