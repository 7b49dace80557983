/*
 * Shows the stored speakers, sorted by last name, in a fast-scroll list, or a placeholder text
 * when there are none. onCreateView creates the subscriptions, database manager and adapter that
 * onAttach later uses. Each click on a row is re-emitted through speakerClicks, and the speaker's
 * id is saved in MainController.selectedSpeakerId. On large screens, onCreateView reads that
 * shared id back to scroll to the speaker and click its row again.
 */
package com.torvabex.torvabex.screens.speakers

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxrelay.PublishRelay
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import org.greenrobot.eventbus.EventBus

import rx.Observable
import rx.subscriptions.CompositeSubscription

class SpeakersController : Controller() {

    /**
     * A new composite is created in each onCreateView. It is cleared on detach so it can be
     * reused, and unsubscribed for good on destroy.
     */
    lateinit var subscriptions: CompositeSubscription
    /**
     * Re-emits each clicked speaker to subscribers of speakerClicks. Being a relay, it has no
     * error or completion event that could end the stream.
     */
    private val onClickSubject: PublishRelay<Speaker> = PublishRelay.create()

    lateinit var databaseManager: DatabaseManager
    lateinit var adapter: SpeakerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_speakers, container, false)
        subscriptions = CompositeSubscription()

        databaseManager = DatabaseManager(applicationContext!!)

        // Sorting happens before the adapter gets the list, so adapter positions follow last-name
        // order.
        val speakers = databaseManager.fetchSpeakers().sortedBy { it.lastName }
        adapter = SpeakerAdapter(speakers, applicationContext!!, router.activity!!)


        if (speakers.isNullOrEmpty()) {
            (view.findViewById(R.id.tv_no_speakers) as TextView).visibility = View.VISIBLE
            (view.findViewById(R.id.speakers_recycler) as FastScrollRecyclerView).visibility = View.GONE
        }

        (view.findViewById(R.id.speakers_recycler) as FastScrollRecyclerView).adapter = adapter
        (view.findViewById(R.id.speakers_recycler) as FastScrollRecyclerView).layoutManager = LinearLayoutManager(applicationContext)
        (view.findViewById(R.id.speakers_recycler) as FastScrollRecyclerView).setHasFixedSize(true)

        // On large screens, scroll to and open the previously selected speaker
        if (ScreensUtil.isScreenLarge(applicationContext!!)) {
            // The delays give the list time to lay itself out. The scroll at 300 ms must run
            // before the click at 400 ms, because findViewHolderForAdapterPosition returns a
            // holder only for a row that is currently laid out.
            view.findViewById<FastScrollRecyclerView>(R.id.speakers_recycler)?.postDelayed({

                val linearLayoutManager =
                        (view.findViewById(R.id.speakers_recycler) as FastScrollRecyclerView)
                                .layoutManager as LinearLayoutManager

                linearLayoutManager.scrollToPosition(adapter.getSpeakerPosition(MainController.selectedSpeakerId))
            }, 300)

            view.findViewById<FastScrollRecyclerView>(R.id.speakers_recycler)?.postDelayed({

                val holder = (view.findViewById(R.id.speakers_recycler) as FastScrollRecyclerView)
                        .findViewHolderForAdapterPosition(adapter.getSpeakerPosition(MainController.selectedSpeakerId))
                // If the row is still not laid out, the holder is null and no click is made.
                holder?.itemView?.performClick()
            }, 400)
        }
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.setTitle(resources?.getString(R.string.title_speakers))
        (activity as MainActivity).supportActionBar?.setTitle(resources?.getString(R.string.title_speakers))

        val onSpeakerClickSubscription = adapter
                .speakerPressedSubject
                .subscribe { speaker ->
                    onClickSubject.call(speaker)
                    Log.e("Speaker", speaker.toString())
                    // Kept as a string so that a later onCreateView on a large screen can pass it
                    // to getSpeakerPosition.
                    MainController.selectedSpeakerId = speaker.id.toString()
                }

        subscriptions.add(onSpeakerClickSubscription)

        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDetach(view: View) {
        // clear unsubscribes the click subscription but leaves the composite usable, so the next
        // onAttach can add a new one.
        subscriptions.clear()
        super.onDetach(view)

    }

    override fun onDestroy() {
        super.onDestroy()
        // After unsubscribe, the composite also unsubscribes anything added to it later, so this
        // only happens once the controller is destroyed.
        subscriptions.unsubscribe()
    }

    val speakerClicks: Observable<Speaker>
        get() = onClickSubject
}
