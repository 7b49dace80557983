/*
 * Shows a list of plenaries inside the given content view and exposes its display actions as
 * function fields plus one click stream. populateList switches between an empty-list placeholder
 * and the RecyclerView, and hands the list to one shared adapter. downloadClick carries the
 * plenary whose download control was tapped, and showDownloading swaps the adapter's loading and
 * download views. The toast and PDF fields use the application context, which must be non-null
 * when this class is built and when they run.
 */
package com.torvabex.torvabex.screens.plenaries

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.utils.ScreensUtil
import es.dmoral.toasty.Toasty
import java.io.File
import rx.Observable

class PlenaryView(
        private val content: View
) {

    /**
     * Built once per view, so each populateList call reuses it and only swaps its data.
     */
    private val adapter = PlenaryAdapter(TorvabexApplication.applicationContext!!)

    val populatePlenariesList: (List<Plenary>) -> Unit = { populateList(it) }

    val showError: (String) -> Unit = { Toasty.error(TorvabexApplication.applicationContext!!, it, Toast.LENGTH_LONG).show() }

    val showPDF: (File) -> Unit = { ScreensUtil.openPdfFile(it, TorvabexApplication.applicationContext!!) }

    val showIssue: (String) -> Unit = { Toasty.warning(TorvabexApplication.applicationContext!!, it, Toast.LENGTH_SHORT).show() }

    /**
     * Read from the adapter once at construction, so it only follows this adapter instance.
     */
    val downloadClick: Observable<Plenary> = adapter.getPositionClicks()

    val showDownloading: (Boolean) -> Unit = { showDownload(it) }

    private fun populateList(plenariesList: List<Plenary>) {
        // An empty list shows the placeholder and any other shows the list; the adapter is
        // attached to the list either way.
        if(plenariesList.isEmpty()) {
            content.findViewById<TextView>(R.id.tv_no_plenaries).visibility = View.VISIBLE
            content.findViewById<RecyclerView>(R.id.plenaries_recycler).visibility = View.GONE
        } else {
            content.findViewById<TextView>(R.id.tv_no_plenaries).visibility = View.GONE
            content.findViewById<RecyclerView>(R.id.plenaries_recycler).visibility = View.VISIBLE
        }
        adapter.setPlenariesList(plenariesList)
        // The adapter and a new LinearLayoutManager are attached again on every call, so each call
        // replaces the previous layout manager.
        val manager = LinearLayoutManager(TorvabexApplication.applicationContext)

        content.findViewById<RecyclerView>(R.id.plenaries_recycler).adapter = adapter
        content.findViewById<RecyclerView>(R.id.plenaries_recycler).layoutManager = manager
        content.findViewById<RecyclerView>(R.id.plenaries_recycler).setHasFixedSize(true)
        content.findViewById<RecyclerView>(R.id.plenaries_recycler).setItemViewCacheSize(20)
        content.findViewById<RecyclerView>(R.id.plenaries_recycler).isDrawingCacheEnabled = true
        content.findViewById<RecyclerView>(R.id.plenaries_recycler).drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    }

    private fun showDownload(state: Boolean) {
        // true shows the loading view and hides the download view, and false does the reverse.
        // INVISIBLE keeps their layout space, and a view that is null is left unchanged.
        adapter.loadingView?.visibility = if(state) View.VISIBLE else View.INVISIBLE
        adapter.downloadView?.visibility = if(state) View.INVISIBLE else View.VISIBLE
    }
}
