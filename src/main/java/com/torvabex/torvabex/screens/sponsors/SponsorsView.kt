/*
 * Presents the sponsor list: it attaches a SponsorsAdapter to the RecyclerView in the given layout
 * with sticky group headers, exposes the adapter's sponsor taps as an Observable, and offers
 * function values that fill the list, show error or warning toasts and open a link in another
 * activity. Every Android call here goes through TorvabexApplication.applicationContext rather
 * than the context of the passed view.
 */
package com.torvabex.torvabex.screens.sponsors

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Sponsor
import com.torvabex.torvabex.data.pojo.SponsorGroup
import es.dmoral.toasty.Toasty
import rx.Observable

class SponsorsView(view: View) {

    /**
     * The application context is unwrapped with !!, so building this view before that context is
     * set throws a NullPointerException.
     */
    private val adapter = SponsorsAdapter(TorvabexApplication.applicationContext!!)
    private val content = view

    /**
     * Taken from the adapter in init, after the adapter has been attached to the RecyclerView.
     */
    val selection : Observable<Sponsor>

    init {
        view.findViewById<RecyclerView>(R.id.sponsors_recycler).adapter = adapter
        // The decoration is given the same adapter, so its headers come from the data that adapter
        // holds.
        view.findViewById<RecyclerView>(R.id.sponsors_recycler).addItemDecoration(StickyHeaderDecoration(adapter))
        view.findViewById<RecyclerView>(R.id.sponsors_recycler).layoutManager = LinearLayoutManager(TorvabexApplication.applicationContext)
        view.findViewById<RecyclerView>(R.id.sponsors_recycler).setHasFixedSize(true)
        // Keeps up to 120 off-screen item views cached before they are handed back for reuse.
        view.findViewById<RecyclerView>(R.id.sponsors_recycler).setItemViewCacheSize(120)
        view.findViewById<RecyclerView>(R.id.sponsors_recycler).isDrawingCacheEnabled = true
        view.findViewById<RecyclerView>(R.id.sponsors_recycler).drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        selection = adapter.getSelection()
    }


    /**
     * With an empty list the placeholder text is shown and the list is hidden; the adapter still
     * receives the list either way.
     */
    private fun populateList(groups : List<SponsorGroup>){
        if(groups.isEmpty()) {
            content.findViewById<TextView>(R.id.tv_no_sponsors).visibility = View.VISIBLE
            content.findViewById<RecyclerView>(R.id.sponsors_recycler).visibility = View.GONE
        }
        adapter.setItems(groups)
    }

    val populateSponsorList : (List<SponsorGroup>) -> Unit = {
        populateList(it)
    }

    val showError : (String) -> Unit = {
        Toasty.error(TorvabexApplication.applicationContext as Context, it, Toast.LENGTH_LONG).show()
    }
    val showIssue : (String) -> Unit = {
        Toasty.warning(TorvabexApplication.applicationContext as Context, it, Toast.LENGTH_SHORT).show()
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an Activity; a string that no installed app can view makes startActivity
     * throw ActivityNotFoundException.
     */
    val openURL : (String) -> Unit = {
        val openURL = Intent(Intent.ACTION_VIEW).setData(Uri.parse(it)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        TorvabexApplication.applicationContext!!.startActivity(openURL)
    }
}
