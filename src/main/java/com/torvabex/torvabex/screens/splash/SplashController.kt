/*
 * Shows a splash screen while plenaries, presentations, rooms, sessions, speakers and tracks, plus
 * the user's favorites when a user is stored, are downloaded into the local DatabaseManager. It
 * then routes to the main screen or shows an error layout. onCreateView creates the
 * DatabaseManager, calls retrieveData and subscribes to doneSubject. retrieveData decides whether
 * a download is needed and always ends by emitting true or false on doneSubject. Because
 * doneSubject replays its latest value, a result emitted before the subscription exists still
 * reaches the subscriber. The error layout's button shows the spinner again and reruns
 * retrieveData, reusing the same subscriber.
 */
package com.torvabex.torvabex.screens.splash

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.NetworkUtil
import com.torvabex.torvabex.utils.ScreensUtil
import com.torvabex.torvabex.utils.reminder.Reminder
import com.bluelinelabs.conductor.Controller
import com.github.ybq.android.spinkit.SpinKitView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription

class SplashController : Controller() {
    /**
     * Inflated layout, null until onCreateView; the show helpers dereference it with !!, so they
     * are only valid after inflation.
     */
    var v: View? = null
    val api = ApiService

    var databaseManager: DatabaseManager? = null
    var subscriptions = CompositeSubscription()
    /**
     * Outcome of a load: true leads to ScreensUtil.showMain, false to the error layout. It is a
     * BehaviorSubject, so the last value is replayed to late subscribers.
     */
    val doneSubject = BehaviorSubject.create<Boolean>()
    /**
     * Only ever fed from the catch around reminder scheduling. Once it holds a value, hasValue
     * stays true, and every later retrieveData call downloads whenever the device is online.
     */
    val refreshSubject = BehaviorSubject.create<Unit>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        v = inflater.inflate(R.layout.splash_screen, container, false)
        // Retry path: switches back to the spinner and reruns the whole load; the result arrives
        // through the existing doneSubject subscription.
        v?.findViewById<Button>(R.id.splash_button_error)?.setOnClickListener {
            showLoadingBar()
            retrieveData()
        }
        // Must be set before retrieveData, which dereferences it with !!.
        databaseManager = DatabaseManager(applicationContext!!)
        retrieveData()

        // observeOn moves the navigation and view changes onto the main thread, whichever thread
        // emitted on doneSubject.
        subscriptions.addAll(doneSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    if (it!!) {
                        ScreensUtil.showMain(router)
                    } else {
                        showErrorLayout()
                    }
                }
                .doOnError { t -> Log.e("Error", t.toString()) }
                .subscribe())
        return v!!
    }

    private fun retrieveData() {
        val currentTime = System.currentTimeMillis()
        // merge subscribes to all six requests at once, each on the io scheduler. Every emission
        // replaces its table by deleting and then saving. The merged stream completes only after
        // all sources complete, and the first error from any source ends it.
        var observable = Observable
                .merge(api.getPlenaries()
                        .subscribeOn(Schedulers.io())
                        .doOnNext{
                            Log.e("TEST", it.toString())
                            databaseManager?.deletePlenaries()
                            databaseManager?.savePlenaries(it)}
                        .doOnError{t -> Log.e("Eroare", t.toString())},
                        api.getPresentations()
                                .subscribeOn(Schedulers.io())
                                .doOnNext {
                                    Log.e("TEST", it.toString())
                                    databaseManager?.deletePresentations()
                                    databaseManager?.savePresentations(it)
                                }
                                .doOnError{t -> Log.e("Eroare", t.toString())},
                        api.getRooms()
                                .subscribeOn(Schedulers.io())
                                .doOnNext {
                                    Log.e("TEST", it.toString())
                                    databaseManager?.deleteRooms()
                                    databaseManager?.saveRooms(it)
                                }
                                .doOnError{t -> Log.e("Eroare", t.toString())},
                        api.getSessions()
                                .subscribeOn(Schedulers.io())
                                .doOnNext {
                                    Log.e("TEST", it.toString())
                                    databaseManager?.deleteSessions()
                                    databaseManager?.saveSessions(it)
                                }
                                .doOnError{t -> Log.e("Eroare", t.toString())},
                        api.getSpeakers()
                                .subscribeOn(Schedulers.io())
                                .doOnNext {
                                    Log.e("TEST", it.toString())
                                    databaseManager?.deleteSpeakers()
                                    databaseManager?.saveSpeakers(it)
                                }
                                .doOnError{t -> Log.e("Eroare", t.toString())},
                        api.getTracks()
                                .subscribeOn(Schedulers.io())
                                .doOnNext {
                                    Log.e("TEST", it.toString())
                                    databaseManager?.deleteTracks()
                                    databaseManager?.saveTracks(it)
                                }
                                .doOnError{t -> Log.e("Eroare",
                                        t.toString())}
                )

        // Favorites are fetched only when a user is stored, using that user's authToken.
        if (databaseManager?.userExist() == true) {
            observable = observable.mergeWith(api.getFavorites(databaseManager?.getUser()?.authToken)
                    .subscribeOn(Schedulers.io())
                    .doOnNext {
                        Log.e("TEST", it.toString())
                        // Alarms for the previously stored favorites are cancelled before the
                        // table is replaced, so a favorite missing from the new list keeps no
                        // reminder.
                        val toBeCancelledList = databaseManager?.fetchFavorites()
                        toBeCancelledList?.forEach {
                            Reminder.cancelAlarm(it.presentationId)
                        }

                        databaseManager?.deleteFavorites()
                        databaseManager?.saveFavorites(it)
                        // set reminders for each of them
                        val favoriteIds = it.map { it.presentationId }
                        // A reminder is set 15 minutes before each favorite presentation that has
                        // a startTime, but only if at least 15 minutes remain. Example: start
                        // 10:30, now 10:00 gives diff 30 minutes, so the alarm fires at 10:15. Now
                        // 10:20 gives diff 10 minutes, so no alarm is set.
                        try {
                            databaseManager?.fetchPresentations()
                                    ?.filter { presentation ->
                                        favoriteIds.contains(presentation.presentationId)
                                    }
                                    ?.filter { presentation ->
                                        presentation.startTime != null
                                    }
                                    ?.forEach { presentation ->
                                        val currentDate = DateUtil.getCalendarFromDateTimeString(DateUtil.getCurrentTime())
                                        val startMillis = DateUtil.getCalendarFromDateTimeString(presentation.startTime).timeInMillis
                                        val currentMillis = currentDate.timeInMillis
                                        val diff = startMillis - currentMillis
                                        if (diff >= 15 * 60 * 1000) { // 15 minutes in milliseconds
                                            Reminder.remind(DateUtil.getCalendarFromDateTimeString(presentation.startTime).timeInMillis - 15 * 60 * 1000,
                                                    "Favourite presentation",
                                                    "${presentation.presentationTitle} start in 15 minutes.",
                                                    presentation.presentationId)
                                        }
                                    }
                        } catch (e: Exception) {
                            // Any exception while scheduling, such as a time string that fails to
                            // parse, is swallowed here and only marks refreshSubject.
                            refreshSubject.onNext(Unit)
                        }
                    }.doOnError{t -> Log.e("Eroare", t.toString())})
        }

        // With refreshSubject set, the database-state checks are skipped and data is downloaded
        // whenever there is a connection.
        if (refreshSubject.hasValue()) {
            if (NetworkUtil.isNetworkConnected(this.applicationContext!!)) {

                // Completion reports success and an error reports failure. The error is then
                // replaced by a single Unit, so subscribe(), which has no error handler, never
                // receives it.
                subscriptions.add(observable
                        .doOnCompleted {
                            Log.e("Total time", (System.currentTimeMillis() - currentTime).toString())
                            doneSubject.onNext(true)
                        }
                        .doOnError {
                            doneSubject.onNext(false)
                        }
                        .map { }
                        .onErrorResumeNext { Observable.just(Unit) }.subscribe())
            } else {
                // Offline, the load counts as successful only if earlier data is already stored.
                if (!databaseManager!!.isDatabasePopulated()) {
                    doneSubject.onNext(false)
                } else {
                    doneSubject.onNext(true)
                }
            }
        } else {
            // reload when the database is empty or the bios are not stored yet
            val needToUpdate = (!databaseManager!!.isDatabasePopulated() or
                    !databaseManager!!.isAuthorsBioUpdatedInPresentations() or
                    !databaseManager!!.isSpeakersBioUpdatedInDB())
            // Kotlin's `or` does not short-circuit, so all three database checks run before this
            // decision.
            if (needToUpdate) {
                if (NetworkUtil.isNetworkConnected(this.applicationContext!!)) {
                    subscriptions.add(observable
                            .doOnCompleted {
                                Log.e("Total time", (System.currentTimeMillis() - currentTime).toString())
                                doneSubject.onNext(true)
                            }
                            .doOnError {
                                doneSubject.onNext(false)
                            }
                            .map { }
                            .onErrorResumeNext { Observable.just(Unit) }.subscribe())
                } else {
                    if (!databaseManager!!.isDatabasePopulated()) {
                        doneSubject.onNext(false)
                    } else {
                        doneSubject.onNext(true)
                    }
                }
            } else {
                // Nothing missing: stored data is used without any network request.
                doneSubject.onNext(true)
            }
        }
    }

    /**
     * Swaps the spinner for the error layout that holds the retry button.
     */
    private fun showErrorLayout() {
        v!!.findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
        v!!.findViewById<RelativeLayout>(R.id.splash_layout_error).visibility = View.VISIBLE
    }

    /**
     * Reverse of showErrorLayout, used before a retry.
     */
    private fun showLoadingBar() {
        v!!.findViewById<RelativeLayout>(R.id.splash_layout_error).visibility = View.GONE
        v!!.findViewById<SpinKitView>(R.id.spin_kit).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Cancels any downloads still running and the doneSubject subscriber. This happens only
        // here, not on detach.
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    override fun onDetach(view: View) {
        // Only delegates; subscriptions stay active while the view is detached.
        super.onDetach(view)
    }
}
