/*
 * Runs the feedback form screen as a Conductor controller, wiring a FeedbackView to a
 * FeedbackViewModel built on ApiService and the RxJava io scheduler. onCreateView must run before
 * onAttach, because onAttach reads both lateinit fields it sets. While attached, the view model's
 * loading, failure and home streams go to the view, and each form field and the send clicks go
 * from the view to the view model. onDetach drops those bindings, and onDestroy disconnects the
 * view model.
 */
package com.torvabex.torvabex.screens.feedback

import android.os.Bundle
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
import org.greenrobot.eventbus.EventBus
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class FeedbackController : Controller() {

    /**
     * Reading any of these lateinit fields before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var feedbackView: FeedbackView
    lateinit var feedbackViewModel: FeedbackViewModel
    /**
     * A new set is created on every attach and ended on the matching detach.
     */
    lateinit var subscriptions: CompositeSubscription

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {

        // With attachToRoot set to false, the layout is not added to the container here; Conductor
        // places the returned view.
        val view = inflater.inflate(R.layout.controller_feedback, container, false);
        // The view gets the parent controller's router, or null when this controller has no
        // parent.
        feedbackView = FeedbackView(view, parentController?.router)
        // A view model is built and connected each time the view is created; the one it replaces
        // is disconnected first, and the last one in onDestroy.
        if (this::feedbackViewModel.isInitialized) {
            feedbackViewModel.disconnect()
        }
        feedbackViewModel = FeedbackViewModel(ApiService, Schedulers.io())
        feedbackViewModel.connect()
        // Lets this controller add items to the activity's options menu.
        setHasOptionsMenu(true)
        return view
    }

    override fun onAttach(view: View) {
        // All pairs go into one CompositeSubscription, so a single unsubscribe in onDetach ends
        // every binding together.
        subscriptions = bind(
                feedbackViewModel.showLoading to feedbackView.showLoading,
                feedbackViewModel.showFailure to feedbackView.showFailure,
                feedbackViewModel.showHome to feedbackView.showHome,

                feedbackView.registrant to feedbackViewModel.registrant,
                feedbackView.guest to feedbackViewModel.guest,
                feedbackView.track to feedbackViewModel.track,
                feedbackView.professionalValue to feedbackViewModel.professionalValue,

                feedbackView.technicalPaper to feedbackViewModel.technicalPaper,
                feedbackView.panels to feedbackViewModel.panels,
                feedbackView.plenary to feedbackViewModel.plenary,
                feedbackView.electronic to feedbackViewModel.electronic,

                feedbackView.registrationValue to feedbackViewModel.registrationValue,
                feedbackView.onlineRegistration to feedbackViewModel.onlineRegistration,
                feedbackView.lodginReservations to feedbackViewModel.lodginReservations,
                feedbackView.onSiteServices to feedbackViewModel.onSiteServices,

                feedbackView.website to feedbackViewModel.website,
                feedbackView.onlineRegistration to feedbackViewModel.onlineRegistration,
                feedbackView.app to feedbackViewModel.app,

                feedbackView.liftTickets to feedbackViewModel.liftTickets,
                feedbackView.lodging to feedbackViewModel.lodging,
                feedbackView.suggestions to feedbackViewModel.suggestions,
                feedbackView.facilities to feedbackViewModel.facilities,
                feedbackView.food to feedbackViewModel.food,
                feedbackView.ownWords to feedbackViewModel.ownWords,

                feedbackView.name to feedbackViewModel.name,
                feedbackView.email to feedbackViewModel.email,
                feedbackView.phone to feedbackViewModel.phone,
                feedbackView.sendClicks to feedbackViewModel.sendClicks
        )

        // The title is set on the app_bar toolbar and on the action bar; the cast on the next line
        // requires the host to be MainActivity.
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = resources?.getString(R.string.title_feedback_short)
        (activity as MainActivity).supportActionBar?.setTitle(resources?.getString(R.string.title_feedback_short))
        super.onAttach(view)
        // An empty ControllerChangedEvent is posted on the default bus on every attach.
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDetach(view: View) {
        // Safe to read here only because onAttach always sets it before a detach can occur.
        subscriptions.unsubscribe()
        super.onDetach(view)
    }

    override fun onDestroy() {
        // The check covers a destroy that follows no created view.
        if (this::feedbackViewModel.isInitialized) {
            feedbackViewModel.disconnect()
        }
        super.onDestroy()
    }
}
