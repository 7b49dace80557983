/*
 * Shows the sessions that belong to one track as a list and republishes row presses through
 * sessionClicks. The track must be assigned before the view is built, because onCreateView filters
 * sessions by it and onAttach builds the toolbar title from it. On each attach, onAttach
 * subscribes to the adapter's presses, and onDetach drops that subscription. The track is saved to
 * the state bundle as JSON under "track" and read back from there.
 */
package com.torvabex.torvabex.screens.sessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.screens.main.MainActivity
import com.bluelinelabs.conductor.Controller
import com.google.gson.Gson
import com.jakewharton.rxrelay.PublishRelay
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.subscriptions.CompositeSubscription

class SessionsController : Controller() {

    lateinit var adapter: SessionsAdapter
    lateinit var subscriptions: CompositeSubscription
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so whoever
     * pushes this controller must set it first.
     */
    lateinit var track: Track
    lateinit var databaseManager: DatabaseManager

    /**
     * A relay never terminates, so an error or completion can't end sessionClicks. Subscribers get
     * only the presses that come after they subscribe.
     */
    private val onClickSubject = PublishRelay.create<Session>()

    val sessionClicks: Observable<Session>
        get() = onClickSubject

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_tracks, container, false)

        // A fresh composite is made on each view creation. onDetach clears it and onDestroy
        // unsubscribes it.
        subscriptions = CompositeSubscription()

        databaseManager = DatabaseManager(applicationContext!!)
        // The list is sorted first and then filtered, which keeps the order. For example, orders
        // 3, 1, 2 on this track become 1, 2, 3, and other tracks drop out. The ids are matched on
        // their string forms.
        val sessionsList = databaseManager.fetchSessions()
                .sortedBy { it.sessionOrder }
                .filter { (it.trackId.toString()) == (track.id.toString()) }

        adapter = SessionsAdapter(sessionsList, applicationContext!!)

        // With no sessions, the empty-state text replaces the list. The adapter is still attached
        // below, so the list view stays set up.
        if (sessionsList.isEmpty()) {
            view.findViewById<TextView>(R.id.tv_no_tracks).visibility = View.VISIBLE
            view.findViewById<RecyclerView>(R.id.tracks_recycler).visibility = View.GONE
        }

        view.findViewById<RecyclerView>(R.id.tracks_recycler).adapter = adapter

        view.findViewById<RecyclerView>(R.id.tracks_recycler).layoutManager = LinearLayoutManager(applicationContext)

        view.findViewById<RecyclerView>(R.id.tracks_recycler).setHasFixedSize(true)

        return view
    }


    override fun onAttach(view: View) {
        // The title reads "order. name", so order 2 and name "Mobile" give "2. Mobile". The same
        // title is set on the toolbar and on the host's action bar. The cast assumes that the host
        // is MainActivity.
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = track.trackOrder.toString() + ". " + track.trackName
        (activity as MainActivity).supportActionBar?.title = track.trackOrder.toString() + ". " + track.trackName
        super.onAttach(view)

        // Forwards adapter presses to sessionClicks. The subscription stays in the composite until
        // onDetach.
        subscriptions.add(this.adapter.sessionPressedSubject.subscribe() {
            onClickSubject.call(it)
        })

        // The event is posted after the press forwarding is in place.
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDetach(view: View) {
        // clear() unsubscribes the forwarding but leaves the composite usable, so the next
        // onAttach can add to it again. After unsubscribe(), anything added would be unsubscribed
        // at once.
        subscriptions.clear()
        super.onDetach(view)
    }

    override fun onDestroy() {
        super.onDestroy()

        subscriptions.unsubscribe()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // onRestoreInstanceState reads this same "track" key.
        outState.putString("track", Gson().toJson(track))
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        track=Gson().fromJson(savedInstanceState.getString("track").toString(),Track::class.java)
        super.onRestoreInstanceState(savedInstanceState)
    }
}
