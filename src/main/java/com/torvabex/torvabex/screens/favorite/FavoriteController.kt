/*
 * Shows the user's favorite presentations and turns list taps and calendar-button presses into
 * actions. A view model and a FavoriteView are built in onCreateView, and onAttach binds the view
 * model's streams to the view's lambdas. It also routes the adapter's subjects into
 * onClickSubject, presentationToAddToCalendar and the calendar flow, which shows a dialog or first
 * asks for calendar permission. A dialog result swaps the presentation in the adapter and posts a
 * CalendarButtonClickedEvent, which this controller also receives to redraw the selected row's
 * icon. presentationToAddSubject must emit before a calendar press, or the lateinit read throws.
 */
package com.torvabex.torvabex.screens.favorite

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.CalendarButtonClickedEvent
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.screens.presentations.PresentationHolder
import com.torvabex.torvabex.utils.DialogUtil
import com.torvabex.torvabex.utils.PermissionsManager
import com.torvabex.torvabex.utils.bind
import com.torvabex.torvabex.utils.to
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxrelay.PublishRelay
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Conductor screen listing favorite presentations. The view model lives from onCreateView to
 * the next onCreateView or onDestroy, while the bindings and relay subscriptions exist only
 * between onAttach and onDetach.
 */
class FavoriteController : Controller() {
    private lateinit var favoriteViewModel: FavoriteViewModel
    private lateinit var favoriteView: FavoriteView
    private lateinit var subscription: CompositeSubscription
    /**
     * Created once with the controller, not per view, so subscribers from getPresentationClicks
     * keep working across view recreation.
     */
    private val onClickSubject: PublishRelay<Presentation> = PublishRelay.create()
    /**
     * Set only by the adapter's presentationToAddSubject and read by the calendar flow and the
     * permission result; reading it before any emission throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presentationToAddToCalendar: Presentation
    /**
     * Rebuilt on every onCreateView and handed to each calendar dialog.
     */
    lateinit var databaseManager: DatabaseManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_favorite, container, false)
        databaseManager = DatabaseManager(applicationContext!!)
        favoriteView = FavoriteView(view, router)
        // Disconnects the previous view model before the field is replaced, because after
        // reassignment it can no longer be reached.
        if (::favoriteViewModel.isInitialized) favoriteViewModel.disconnect()
        favoriteViewModel = FavoriteViewModel(ApiService, Schedulers.io())
        // Connected once per created view. It is disconnected when the next view is created or in
        // onDestroy, which is why both check isInitialized first.
        favoriteViewModel.connect()
        return view
    }

    override fun onAttach(view: View) {
        // The returned CompositeSubscription is kept so onDetach can release every binding at once
        // and later dialog results can be added to it.
        subscription = bind(favoriteViewModel.populateFavoriteList to favoriteView.populateFavoriteList,
                favoriteViewModel.showLoading to favoriteView.showLoading)
        subscription.addAll(
                favoriteView.adapter.presentationPressedSubject.subscribe { onClickSubject.call(it) },
                favoriteView.adapter.presentationToAddSubject.subscribe { presentationToAddToCalendar = it },
                favoriteView.adapter.btnCalendarPressedSubject.subscribe {
                    // Permission is checked on each press, because the user can revoke it at any
                    // time.
                    if (PermissionsManager.hasCalendarPermission(activity!!)) {
                        val calendarDialogResult = DialogUtil.showCalendarDialog(presentationToAddToCalendar,
                                applicationContext!!, activity!!, databaseManager)
                        // Added to the same composite, so a dialog still open at detach has its
                        // result dropped.
                        subscription.add(calendarDialogResult.subscribe {
                            favoriteView.adapter.replacePresentation(presentationToAddToCalendar)
                            // This controller is registered on the bus, so onMessageEvent receives
                            // this event too and updates the row icon.
                            EventBus.getDefault().post(CalendarButtonClickedEvent(it))
                        })
                    } else {
                        // The answer arrives in onRequestPermissionsResult under this request
                        // code.
                        requestPermissions(PermissionsManager.CALENDAR_PERMISSIONS,
                                PermissionsManager.MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR)
                    }
                })
        super.onAttach(view)
        // The title is set on both the app_bar toolbar and the support action bar.
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = resources!!.getString(R.string.title_favorites)
        (activity!! as AppCompatActivity).supportActionBar?.title = resources!!.getString(R.string.title_favorites)
        // onAttach runs on every attach, but unregistering happens only in onDestroy, and EventBus
        // throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDestroy() {
        if (::favoriteViewModel.isInitialized)
            favoriteViewModel.disconnect()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach(view: View) {
        subscription.unsubscribe()
        super.onDetach(view)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Both permissions must be granted. The size check guards the indexing, so a cancelled
        // request with an empty array skips the branch.
        if (requestCode == PermissionsManager.MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR
                && grantResults.size > 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            val calendarDialogResult = DialogUtil.showCalendarDialog(presentationToAddToCalendar, applicationContext!!,
                    activity!!, databaseManager)
            subscription.add(calendarDialogResult.subscribe {
                favoriteView.adapter.replacePresentation(presentationToAddToCalendar)
            })
        }
    }

    // Updates the calendar icon of the currently selected presentation
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CalendarButtonClickedEvent) {
        // Null when the selected row is not laid out, for example scrolled off screen, or when
        // there is no view; then nothing is redrawn.
        val viewHolderForAdapterPosition = view?.findViewById<RecyclerView>(R.id.favorite_presentation_rv)
                ?.findViewHolderForAdapterPosition(
                        favoriteView.adapter.getSelectedPosition())
        if (viewHolderForAdapterPosition != null) {
            // true shows the added_event icon, false shows add_event.
            if (event.status) {
                (viewHolderForAdapterPosition as PresentationHolder).ivCalendar
                        .setImageResource(R.drawable.added_event)
            } else {
                (viewHolderForAdapterPosition as PresentationHolder).ivCalendar
                        .setImageResource(R.drawable.add_event)
            }
        }
    }

    /**
     * Exposed as a read-only Observable. Taps reach it only while attached, since the forwarding
     * subscription lives between onAttach and onDetach.
     */
    fun getPresentationClicks(): Observable<Presentation> = onClickSubject
}
