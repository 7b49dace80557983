/*
 * Lists the stored tracks in order and passes track presses to other screens. onCreateView builds
 * the list from the database, and on large screens it reopens the track held in
 * MainController.selectedTrackId. onAttach subscribes to the adapter's press stream, forwards each
 * press to the relay behind getTrackClicks and may update the selected track. Conductor calls
 * onCreateView before onAttach, so the lateinit fields are set before they are read.
 */
package com.torvabex.torvabex.screens.tracks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxrelay.PublishRelay
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.subscriptions.CompositeSubscription

class TracksController : Controller() {
    lateinit var adapter : TracksAdapter
    lateinit var subscriptions: CompositeSubscription
    /**
     * Re-emits every pressed track to listeners of getTrackClicks. A PublishRelay never completes
     * or errors, and presses made before a listener subscribes are not replayed.
     */
    private val onClickSubject : PublishRelay<Track> = PublishRelay.create()
    lateinit var databaseManager: DatabaseManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_tracks, container, false)
        setHasOptionsMenu(true)
        // A new composite for each created view. onAttach adds the press subscription to it and
        // onDetach clears it.
        subscriptions = CompositeSubscription()
        databaseManager = DatabaseManager(applicationContext!!)

        // Ascending by trackOrder, so tracks with orders 3, 1, 2 are shown as 1, 2, 3.
        val list = databaseManager.fetchTracks().sortedBy { it.trackOrder }
        adapter = TracksAdapter(list, applicationContext!!, router?.activity!!)

        // With no tracks the placeholder text replaces the list, though the adapter is still
        // attached below.
        if(list.isEmpty()){
            view.findViewById<TextView>(R.id.tv_no_tracks).visibility=View.VISIBLE
            view.findViewById<RecyclerView>(R.id.tracks_recycler).visibility=View.GONE
        }

        adapter.setHasStableIds(true)
        view.findViewById<RecyclerView>(R.id.tracks_recycler).adapter = adapter
        view.findViewById<RecyclerView>(R.id.tracks_recycler).layoutManager = LinearLayoutManager(applicationContext)
        view.findViewById<RecyclerView>(R.id.tracks_recycler).setHasFixedSize(true)

        /**
         * Scrolls down the list to the selected Track and then clicks on the item to emulate selection of the Track
         */
        if(ScreensUtil.isScreenLarge(applicationContext!!)){
            // The scroll is posted at 300 ms and the click at 400 ms, so the click looks for the
            // row only after the scroll has been requested.
            view.findViewById<RecyclerView>(R.id.tracks_recycler)?.postDelayed({
                (view.findViewById<RecyclerView>(R.id.tracks_recycler).layoutManager as LinearLayoutManager)
                        .scrollToPosition(adapter.getTrackPosition(MainController.selectedTrackId))
            }, 300)

            view.findViewById<RecyclerView>(R.id.tracks_recycler)?.postDelayed({
                // findViewHolderForAdapterPosition gives null when that row is not laid out, and
                // the ?. calls then skip the click.
                view.findViewById<RecyclerView>(R.id.tracks_recycler).findViewHolderForAdapterPosition(adapter.getTrackPosition(MainController.selectedTrackId))?.itemView?.performClick()
            }, 400)
        }

        return view
    }

    override fun onDetach(view: View) {
        // Releases the press subscription added in onAttach. clear keeps the composite usable, so
        // the next attach can add it again.
        subscriptions.clear()
        super.onDetach(view)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The title is set both on the toolbar view and on the support action bar, so it shows
        // whichever of the two is in use.
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title= resources?.getString(R.string.title_tracks)
        (activity as AppCompatActivity).supportActionBar?.title = resources?.getString(R.string.title_tracks)

        // Every press is forwarded. Only tracks other than the plenary and junior ones become the
        // selected track, so such a press keeps the previous selection.
        subscriptions.add(adapter.trackPressedSubject
                .doOnNext { track ->  onClickSubject.call(track)
                    // Both flags are strings, so only the exact text "true" counts.
                    if(track.isPlenaryTrack != "true" && track.isJuniorTrack != "true"){
                       MainController.selectedTrackId = track.id.toString()
                    }
                }
                .subscribe())

        // A new ControllerChangedEvent is posted on every attach, including re-attaches.
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    /**
     * Returned as an Observable, so callers can subscribe but cannot push tracks into the relay.
     */
    fun getTrackClicks() : Observable<Track> {
        return onClickSubject
    }
}
