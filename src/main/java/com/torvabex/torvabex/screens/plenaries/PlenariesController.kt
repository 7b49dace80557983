/*
 * Creates the plenaries screen's view and its view model in onCreateView. In onAttach it binds the
 * view model's outputs to the view, and the view's download clicks back to the view model.
 * onDetach drops that binding. Conductor calls onCreateView before onAttach, so the lateinit view
 * model is set before binding reads it, and subscription is set before onDetach unsubscribes it.
 * On each attach it also retitles the app bar and posts a ControllerChangedEvent on the default
 * EventBus.
 */
package com.torvabex.torvabex.screens.plenaries

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.utils.bind
import com.torvabex.torvabex.utils.to
import com.bluelinelabs.conductor.Controller
import org.greenrobot.eventbus.EventBus
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Hosts the plenaries screen, wiring PlenaryView to a PlenaryViewModel that lives until the next
 * view is created or this controller is destroyed.
 */
class PlenariesController : Controller() {

    private lateinit var plenaryView: PlenaryView
    private lateinit var plenaryViewModel: PlenaryViewModel
    private lateinit var subscription: CompositeSubscription

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_plenaries, container, false)
        plenaryView = PlenaryView(view)
        // Built whenever the view is created, and connected before any view binding exists. The one
        // built for an earlier view is disconnected first.
        if (this::plenaryViewModel.isInitialized) plenaryViewModel.disconnect()
        // The !! throws if applicationContext is null, and each view model gets its own new
        // DatabaseManager.
        plenaryViewModel = PlenaryViewModel(
            api = ApiService,
            ioScheduler = Schedulers.io(),
            database = DatabaseManager(applicationContext!!)
        )
        plenaryViewModel.connect()

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Five pairs carry view model output into the view and one carries the view's download
        // clicks the other way; the returned CompositeSubscription is kept so onDetach can end all
        // of them at once.
        subscription = bind(
            plenaryViewModel.populatePlenariesList to plenaryView.populatePlenariesList,
            plenaryViewModel.showDownloading to plenaryView.showDownloading,
            plenaryViewModel.showError to plenaryView.showError,
            plenaryViewModel.showIssue to plenaryView.showIssue,
            plenaryViewModel.showPDF to plenaryView.showPDF,

            plenaryView.downloadClick to plenaryViewModel.downloadClick
        )
        router.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = resources?.getString(R.string.title_plenary)
        (activity as MainActivity).supportActionBar?.title = resources?.getString(R.string.title_plenary)
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDestroy() {
        // A controller destroyed before any view was created never built a view model, so there is
        // nothing to disconnect.
        if (this::plenaryViewModel.isInitialized) {
            plenaryViewModel.disconnect()
        }

        super.onDestroy()
    }

    override fun onDetach(view: View) {
        subscription.unsubscribe()
        super.onDetach(view)
    }
}
