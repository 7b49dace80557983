/*
 * Runs the sponsors screen as a Conductor controller, creating a view and view model pair in
 * onCreateView. Each attach binds view model outputs to the view and the view's selection back to
 * the view model. It then connects the view model and sets the screen title. Detach drops those
 * bindings, and only destroy disconnects the view model.
 */
package com.torvabex.torvabex.screens.sponsors

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.screens.main.MainActivity
import com.torvabex.torvabex.utils.bind
import com.torvabex.torvabex.utils.to
import com.bluelinelabs.conductor.Controller

import org.greenrobot.eventbus.EventBus

import rx.subscriptions.CompositeSubscription

class SponsorsController : Controller() {

    private lateinit var sponsorsView: SponsorsView
    private lateinit var sponsorsViewModel: SponsorsViewModel
    private lateinit var subscription: CompositeSubscription

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_sponsors, container, false)

        sponsorsView = SponsorsView(view)

        sponsorsViewModel = SponsorsViewModel()

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The composite is kept so onDetach can unsubscribe it. A new one replaces it on every
        // attach.
        subscription = bind(
                sponsorsViewModel.populateList to sponsorsView.populateSponsorList,
                sponsorsViewModel.showError to sponsorsView.showError,
                sponsorsViewModel.showIssue to sponsorsView.showIssue,
                sponsorsViewModel.openURL to sponsorsView.openURL,
                sponsorsView.selection to sponsorsViewModel.selection
        )

        // This runs after the bindings are made, so the view is subscribed before the view model
        // connects.
        sponsorsViewModel.connect()
        val toolbar = router?.activity?.findViewById<Toolbar>(R.id.app_bar)
        // Either title assignment is skipped if the router, activity, toolbar or resources are
        // null.
        toolbar?.title = resources?.getString(R.string.title_sponsors)
        (activity as MainActivity).supportActionBar?.title = resources?.getString(R.string.title_sponsors)

        // Posts to the default EventBus only after the title has been updated.
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDestroy() {
        // Guards against a destroy before onCreateView ran, when reading the unset lateinit field
        // would throw.
        if (this::sponsorsViewModel.isInitialized) sponsorsViewModel.disconnect()

        super.onDestroy()
    }

    override fun onDetach(view: View) {
        // This undoes only the attach-time bindings. The view model stays connected until
        // onDestroy.
        subscription.unsubscribe()

        super.onDetach(view)
    }
}
