/*
 * Drives the favorite toggle on a presentation details screen. connect() checks whether the
 * presentation is already a stored favorite, then turns each click into either a login prompt or a
 * server add/remove call. That call is followed by a full refresh of stored favorites and their
 * reminders. Results reach the view only through the relays: the behavior relays hold current
 * state and the publish relays fire one-off events. connect() must run before clicks are handled,
 * and disconnect() tears the pipeline down so a later connect() can rebuild it.
 */
package com.torvabex.torvabex.screens.presentations

import android.content.Context
import android.util.Log
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.plusAssign
import com.torvabex.torvabex.utils.reminder.Reminder
import com.jakewharton.rxrelay.BehaviorRelay
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable
import rx.Scheduler
import rx.subscriptions.CompositeSubscription

class PresentationDetailsViewModel(private val api: ApiService, private val ioScheduler: Scheduler, val context: Context, val presentation: Presentation) {
    val database = DatabaseManager(context)
    val favoriteClicks: PublishRelay<Unit> = PublishRelay.create()

    val showLogin: PublishRelay<Unit> = PublishRelay.create()
    /**
     * Starts false and replays its latest value, so a view that subscribes late still sees the
     * current button state.
     */
    val addFavoriteVisible: BehaviorRelay<Boolean> = BehaviorRelay.create(false)
    val showMessage: PublishRelay<String> = PublishRelay.create()
    val showLoading: BehaviorRelay<Boolean> = BehaviorRelay.create(false)
    val showStatusMessage: PublishRelay<String> = PublishRelay.create()

    /**
     * Replaced on every connect, since an unsubscribed CompositeSubscription in RxJava 1
     * immediately unsubscribes anything added to it afterwards.
     */
    private var subscription : CompositeSubscription = CompositeSubscription()
    /**
     * Guards connect() so repeated calls do not stack a second click subscription.
     */
    var connected : Boolean = false

    fun connect(){
        if(connected){
            return
        }

        subscription = CompositeSubscription()
        // A var captured by the click pipeline and recomputed after each round trip, so the next
        // click sends the opposite request.
        var noFavorite = database.fetchFavorites().filter{ it.presentationId == presentation.presentationId }.isEmpty()

        if(noFavorite){
            addFavoriteVisible.call(true)
        } else {
            addFavoriteVisible.call(false)
        }

        // switchMap drops the inner chain of an earlier click when a new click arrives before it
        // finishes.
        val favoriteClicksSubscription = favoriteClicks.switchMap {
            showLoading.call(true)

            if (!database.userExist()) {
                showLoading.call(false)
                showLogin.call(Unit)
                Observable.just(Unit)

            } else {
                // noFavorite true asks the server to add the favorite and false asks it to remove
                // it.
                api.addOrRemoveFavorite(presentation, database.getUser()?.authToken, noFavorite)
                        .subscribeOn(ioScheduler)
                        .doOnNext {
                            // A status of 1 counts as success. After an add, the add button is
                            // hidden because !noFavorite is false.
                            if (it.status == 1) {
                                addFavoriteVisible.call(!noFavorite)
                                if (noFavorite) {
                                    val now = DateUtil.getCalendarFromDateTimeString(DateUtil.getCurrentTime())
                                    val start = DateUtil.getCalendarFromDateTimeString(presentation.startTime)
                                    val startMillis = start.timeInMillis
                                    val nowMillis = now.timeInMillis

                                    // Example: start 10:30 and now 10:00 gives 1,800,000 ms, so an
                                    // alarm is set for 10:15. A start at 10:10 gives 600,000 ms,
                                    // and no reminder is set.
                                    if(startMillis - nowMillis >= 900000L) { //15 minutes in milliseconds
                                        Reminder.remind(
                                                DateUtil.getCalendarFromDateTimeString(presentation.startTime).timeInMillis - 900000L, "Favourite presentation", presentation.presentationTitle + " start in 15 minutes.", presentation.presentationId)
                                    }
                                    showStatusMessage.call(context.getString(R.string.favorite_added))
                                } else {
                                    Reminder.cancelAlarm(presentation.presentationId)
                                    showStatusMessage.call(context.getString(R.string.favorite_removed))
                                }
                            } else {
                                // On any other status, the button goes back to the state it had
                                // before the click.
                                addFavoriteVisible.call(noFavorite)
                            }
                        }
                        .doOnError {
                            showMessage.call(it.toString())
                        }
                        .map {
                            Unit
                        }
                        .onErrorResumeNext {
                            // Swallowing the error here keeps the outer click stream alive and
                            // still lets the concatenated refresh run after this step completes.
                            Observable.just(Unit)
                        }.concatWith( api.getFavorites(database.getUser()?.authToken)
                        .subscribeOn(ioScheduler)
                        .doOnNext {
                            // Replace stored favorites and reschedule their reminders
                            for(favorite in database.fetchFavorites()) {
                                // Alarms are cancelled for every stored favorite before the table
                                // is replaced, so favorites removed elsewhere leave no alarm
                                // behind.
                                Reminder.cancelAlarm(favorite.presentationId)
                            }

                            database.deleteFavorites()
                            Log.e("TEST", it.toString())
                            database.saveFavorites(it)

                            val ids = it.map {
                                it.presentationId
                            }

                            // Only presentations stored locally with a non-null start time get
                            // their reminder rescheduled.
                            val presentations = database.fetchPresentations().filter{
                                it.presentationId in ids
                            }.filter{it.startTime != null}

                            for(presentation in presentations) {
                                val now = DateUtil.getCalendarFromDateTimeString(DateUtil.getCurrentTime())
                                val start = DateUtil.getCalendarFromDateTimeString(presentation.startTime)
                                val startMillis = start.timeInMillis
                                val nowMillis = now.timeInMillis

                                if(startMillis - nowMillis >= 900000L) {
                                    Reminder.remind(
                                            DateUtil.getCalendarFromDateTimeString(presentation.startTime).timeInMillis - 900000L, "Favourite presentation", presentation.presentationTitle + " start in 15 minutes.", presentation.presentationId)
                                }
                            }
                        }
                        .doOnError {
                            showMessage.call(it.toString())
                        }.map {
                            Unit
                        }.onErrorResumeNext {
                            Observable.just(Unit)
                        } ).doOnNext {
                    // Runs once for the toggle step and once for the refresh, so the spinner hides
                    // after the first emission. noFavorite is then re-read from the refreshed
                    // table.
                    showLoading.call(false)
                    noFavorite = database.fetchFavorites().filter{ it.presentationId == presentation.presentationId }.isEmpty()
                }.doOnError {
                    showLoading.call(false)
                    showMessage.call(it.toString())
                }.map {
                    Unit
                }.onErrorResumeNext {
                    Observable.just(Unit)
                }

            }
        }.subscribe()
        // This adds it to the composite that disconnect() clears.
        subscription += favoriteClicksSubscription

        connected = true
    }

    fun disconnect(){
        // Unsubscribing also cuts off any request still in flight.
        subscription.unsubscribe()
        // A request cut off here never reaches the step that hides the spinner.
        showLoading.call(false)
        connected = false
    }
}
