/*
 * Shows the stored rooms as a vertical list sorted by name and passes each room press on to
 * callers of getRoomClicks. onCreateView builds the view, the subscriptions, the database manager
 * and the adapter, so onAttach must run after it. onAttach links the adapter's presses to the
 * relay and records the pressed room's id in MainController. onDetach drops that link.
 */
package com.torvabex.torvabex.screens.rooms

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
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxrelay.PublishRelay
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.subscriptions.CompositeSubscription

class RoomsController : Controller() {

    /**
     * A relay has no onCompleted or onError, so subscribers from getRoomClicks keep getting
     * presses through every attach and detach cycle.
     */
    private val onClickSubject = PublishRelay.create<Room>()
    /**
     * These are lateinit, so reading any of them before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var subscriptions: CompositeSubscription
    lateinit var databaseManager: DatabaseManager
    lateinit var adapter: RoomsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_rooms, container, false)
        subscriptions = CompositeSubscription()

        databaseManager = DatabaseManager(applicationContext!!)

        val rooms = databaseManager.fetchRooms()
                .sortedBy { it.name }

        adapter = RoomsAdapter(rooms, applicationContext!!, router.activity!!)

        // With no rooms, the empty-state text replaces the list. The recycler is hidden but still
        // gets its adapter and layout manager below.
        if (rooms.isEmpty()) {
            view.findViewById<TextView>(R.id.tv_no_rooms).visibility = View.VISIBLE
            view.findViewById<RecyclerView>(R.id.rooms_recycler).visibility = View.GONE
        }

        view.findViewById<RecyclerView>(R.id.rooms_recycler).adapter = adapter
        view.findViewById<RecyclerView>(R.id.rooms_recycler).layoutManager = LinearLayoutManager(applicationContext)
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // resizing itself.
        view.findViewById<RecyclerView>(R.id.rooms_recycler).setHasFixedSize(true)

        // On large screens, reopen the previously selected room once the list is laid out
        if (ScreensUtil.isScreenLarge(applicationContext!!)) {
            // post waits until the list has been laid out. findViewHolderForAdapterPosition
            // returns null for a row that is not laid out, and the ?. chain then clicks nothing.
            view.findViewById<RecyclerView>(R.id.rooms_recycler)?.post {
                view.findViewById<RecyclerView>(R.id.rooms_recycler).findViewHolderForAdapterPosition(
                        adapter.getRoomPosition(MainController.selectedRoomId))?.itemView?.callOnClick()

            }

        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = resources?.getString(R.string.title_rooms)
        (activity as MainActivity).supportActionBar?.title = resources?.getString(R.string.title_rooms)
        // Each press goes to the relay before its id is stored, so a subscriber handling it
        // synchronously still reads the previous selectedRoomId.
        subscriptions.add(adapter.roomPressedSubject.subscribe {
            onClickSubject.call(it)
            // The id is stored as text; for example, id 7 becomes "7".
            MainController.selectedRoomId = "${it.id}"
        })
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDetach(view: View) {
        // clear unsubscribes the current links but keeps the composite usable, so the next
        // onAttach can add to it again.
        subscriptions.clear()
        super.onDetach(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreateView makes a new CompositeSubscription. onDetach clears it, and this releases
        // it.
        subscriptions.unsubscribe()
    }

    /**
     * Returned as an Observable, so callers can subscribe but cannot push rooms in.
     */
    fun getRoomClicks(): Observable<Room> {
        return onClickSubject
    }

}
