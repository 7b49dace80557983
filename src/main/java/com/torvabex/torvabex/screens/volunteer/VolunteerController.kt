/*
 * Runs the volunteer form screen as a Conductor controller. onCreateView pairs a VolunteerView
 * over the inflated layout with a fresh VolunteerViewModel. onAttach, which needs both to exist,
 * wires them together through bind: view-model streams drive the view, and the view's clicks, text
 * and checkbox streams feed the view model. The resulting CompositeSubscription and the view
 * model's connection last until onDestroy ends them. The selected positions of three spinners are
 * saved and restored across view recreation and instance state, and the restores are deferred on
 * the view's message queue.
 */
package com.torvabex.torvabex.screens.volunteer

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.utils.bind
import com.torvabex.torvabex.utils.to
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxbinding.view.RxView

import android.widget.AdapterView
import android.widget.Spinner

import org.greenrobot.eventbus.EventBus

import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class VolunteerController : Controller() {
    /**
     * False until the current view's bindings are made; onCreateView clears it again.
     */
    private var loaded = false
    /**
     * Set in onCreateView; onAttach reads it without a check, so onCreateView must run first.
     */
    lateinit var volunteerView: VolunteerView
    lateinit var volunteerViewModel: VolunteerViewModel
    /**
     * Holds every binding from the latest onAttach; onAttach and onDestroy check isInitialized
     * because it may not exist yet.
     */
    lateinit var subscriptions : CompositeSubscription

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_volunteer, container, false)
        // Lets this controller take part in the host's options menu.
        setHasOptionsMenu(true)
        loaded = false

        // The view gets the parent controller's router, which is null when this controller has no
        // parent.
        volunteerView = VolunteerView(view, parentController?.router)
        // Network calls run on the io scheduler. The view model built for an earlier view is
        // disconnected before it is replaced.
        if (::volunteerViewModel.isInitialized) {
            volunteerViewModel.disconnect()
        }
        volunteerViewModel = VolunteerViewModel(ApiService, Schedulers.io())
        // Connected here, before onAttach binds its streams.
        volunteerViewModel.connect()

        return view
    }

    override fun onAttach(view: View) {
        // Bindings are made once per view: onCreateView resets loaded, so a recreated view binds
        // again, after the earlier view's bindings are ended, while a reattach of the same view
        // does not.
        if (!loaded) {
            if (::subscriptions.isInitialized) {
                subscriptions.unsubscribe()
            }
            // The first seven pairs run view model to view, and the rest run view to view model;
            // populateTracksList feeds two view targets, one for the track list and one for the
            // session track list.
            subscriptions = bind(
                    volunteerViewModel.showLogin to volunteerView.showLogin,
                    volunteerViewModel.populateTracksList to volunteerView.populateTracksListSession,
                    volunteerViewModel.populateTracksList to volunteerView.populateTracksList,
                    volunteerViewModel.autocompleteSessions to volunteerView.autocompleteSessions,
                    volunteerViewModel.showLoading to volunteerView.showLoading,
                    volunteerViewModel.showHome to volunteerView.showHome,
                    volunteerViewModel.showFailure to volunteerView.showFailure,

                    volunteerView.sendClicks to volunteerViewModel.sendClicks,
                    volunteerView.name to volunteerViewModel.name,
                    volunteerView.phone to volunteerViewModel.phone,
                    volunteerView.email to volunteerViewModel.email,
                    volunteerView.track to volunteerViewModel.track,
                    volunteerView.sessionTrack to volunteerViewModel.sessionTrack,
                    volunteerView.session to volunteerViewModel.session,
                    volunteerView.cbOnline to volunteerViewModel.cbOnline,
                    volunteerView.cbInPerson to volunteerViewModel.cbInPerson,
                    volunteerView.cbTechnicalProblem to volunteerViewModel.cbTechnicalProblem,
                    volunteerView.cbPaperReview to volunteerViewModel.cbPaperReview,
                    volunteerView.cbPublications to volunteerViewModel.cbPublications,
                    volunteerView.cbWebsite to volunteerViewModel.cbWebsite,
                    volunteerView.cbDatabaseManagement to volunteerViewModel.cbDatabaseManagement,
                    volunteerView.cbConferenceOperations to volunteerViewModel.cbConferenceOperations,
                    volunteerView.cbRegistration to volunteerViewModel.cbRegistration,
                    volunteerView.cbExhibitors to volunteerViewModel.cbExhibitors,
                    volunteerView.cbElectronicPresentation to volunteerViewModel.cbElectronicPresentation,
                    volunteerView.cbPhotography to volunteerViewModel.cbPhotography,
                    volunteerView.cbNetworking to volunteerViewModel.cbNetworking,
                    volunteerView.cbJuniorEngineering to volunteerViewModel.cbJuniorEngineering,
                    volunteerView.cbFinance to volunteerViewModel.cbFinance
            )

            // Set only after bind returns, so a bind that throws leaves loaded false and the next
            // attach tries again.
            loaded = true
        }

        // Finds the toolbar in the hosting activity; if the router or activity is null, the chain
        // yields null and no title is set.
        router?.activity?.run {
            findViewById<Toolbar>(R.id.app_bar)
        }?.title = resources?.getString(R.string.title_volunteer_short)

        (activity as MainActivity).supportActionBar?.title =
                resources?.getString(R.string.title_volunteer_short)

        super.onAttach(view)
        // Posted after super.onAttach, so subscribers hear of the change once attachment is done.
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDetach(view: View) {
        // Bindings are not touched on detach, so they stay live while the controller is detached;
        // only onDestroy ends them.
        super.onDetach(view)
    }

    override fun onDestroy() {
        // Ends every binding made in onAttach, which may never have run.
        if (::subscriptions.isInitialized) {
            subscriptions.unsubscribe()
        }
        if (::volunteerViewModel.isInitialized) {
            volunteerViewModel.disconnect()
        }

        super.onDestroy()
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        // The keys s1, s2_1 and s2 are shared with onRestoreViewState and with the instance-state
        // pair below.
        outState.putInt("s1", view.volunteer_input_1.selectedItemPosition);
        outState.putInt("s2_1", view.volunteer_input_2_1.selectedItemPosition);
        outState.putInt("s2", view.volunteer_input_2.selectedItemPosition);

        super.onSaveViewState(view, outState)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        // Deferred 100 ms; setSelection with animate false moves the spinner without an animation.
        view.volunteer_input_1?.postDelayed({
            try {
                // A saved position outside the adapter's range throws, and the catch leaves the
                // spinner as it was; for example, a saved 5 against a three-item adapter keeps the
                // current item.
                view.volunteer_input_1?.setSelection(savedViewState.getInt("s1"), false);
            } catch (ignored: IndexOutOfBoundsException) {
            }
        }, 100)
        view.volunteer_input_2_1?.postDelayed({
            try {
                view.volunteer_input_2_1?.setSelection(savedViewState.getInt("s2_1"), false);
                // Also marks the spinner as selected through RxBinding's selected action.
                view.volunteer_input_2_1?.let{ RxView.selected(it).call(true) }
            } catch (ignored: IndexOutOfBoundsException) {
            }
        }, 100)
        // This spinner waits 800 ms, longer than the other two.
        view.volunteer_input_2?.postDelayed({
            try {
                view.volunteer_input_2?.setSelection(savedViewState.getInt("s2"), false);
                view.volunteer_input_2?.let{ RxView.selected(it).call(true) }
            } catch (e: IndexOutOfBoundsException) {
                // On an out-of-range position the selection is set to INVALID_POSITION and the
                // error is logged, rather than left unchanged.
                view.volunteer_input_2?.setSelection(AdapterView.INVALID_POSITION, false);
                Log.e("Dropdown Issue", e.toString())
            }
        }, 800)

        super.onRestoreViewState(view, savedViewState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // With no view, INVALID_POSITION is stored for each key.
        outState.putInt("s1", view?.volunteer_input_1?.selectedItemPosition ?: AdapterView.INVALID_POSITION);
        outState.putInt("s2_1", view?.volunteer_input_2_1?.selectedItemPosition ?: AdapterView.INVALID_POSITION);
        outState.putInt("s2", view?.volunteer_input_2?.selectedItemPosition ?: AdapterView.INVALID_POSITION);

        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Uses post with no delay, so the selection runs on the next pass of the queue; with no
        // view, nothing is scheduled.
        view?.volunteer_input_1?.post {
            try {
                view?.volunteer_input_1?.setSelection(savedInstanceState.getInt("s1"), false);
            } catch (ignored: IndexOutOfBoundsException) {
            }
        }
        view?.volunteer_input_2_1?.postDelayed({
            try {
                view?.volunteer_input_2_1?.setSelection(savedInstanceState.getInt("s2_1"), false);
                view?.volunteer_input_2_1?.let{ RxView.selected(it).call(true) }
            } catch (ignored: IndexOutOfBoundsException) {
            }
        }, 100)
        // As in onRestoreViewState, this spinner gets the longest delay and falls back to
        // INVALID_POSITION on a bad index.
        view?.volunteer_input_2?.postDelayed({
            try {
                view?.volunteer_input_2?.setSelection(savedInstanceState.getInt("s2"), false);
                view?.volunteer_input_2?.let{ RxView.selected(it).call(true) }
            } catch (e: IndexOutOfBoundsException) {
                view?.volunteer_input_2?.setSelection(AdapterView.INVALID_POSITION, false);
                Log.e("Dropdown Issue", e.toString())
            }
        }, 800)

        super.onRestoreInstanceState(savedInstanceState)
    }
}

/**
 * Each access looks the spinner up by id again; nothing is cached.
 */
private val View.volunteer_input_1: Spinner get() = findViewById(R.id.volunteer_input_1)
private val View.volunteer_input_2_1: Spinner get() = findViewById(R.id.volunteer_input_2_1)
private val View.volunteer_input_2: Spinner get() = findViewById(R.id.volunteer_input_2)
