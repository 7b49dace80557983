/*
 * Drives a sign-in screen with RxJava relays. Login and password text are combined into
 * credentials, which enable the sign-in button, and each click sends the latest credentials to the
 * API. A successful login saves the user, fetches favourites, replaces the stored ones, resets
 * their alarms and then emits the user on signInSuccess. Errors become messages on signInFailure,
 * and showLoading is switched off. connect() must run before the relays carry anything, and
 * disconnect() ends the chain so a later connect() can rebuild it.
 */
package com.torvabex.torvabex.screens.login

import android.util.Log
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.ErrorResponse
import com.torvabex.torvabex.data.pojo.User
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.plusAssign
import com.torvabex.torvabex.utils.reminder.Reminder
import com.google.gson.Gson
import com.jakewharton.rxrelay.BehaviorRelay
import com.jakewharton.rxrelay.PublishRelay
import java.net.UnknownHostException
import retrofit2.HttpException
import rx.Observable
import rx.Scheduler
import rx.subscriptions.CompositeSubscription

class LoginViewModel(protected val api: ApiService, private val ioScheduler: Scheduler) {

    /**
     * Set true only after the whole chain is subscribed and cleared by disconnect(), so connect()
     * never builds a second chain.
     */
    var connected: Boolean = false
    /**
     * The !! throws if the application context is still null when the view model is constructed.
     */
    val database = DatabaseManager(TorvabexApplication.applicationContext!!)
    /**
     * Rebuilt in connect(), because an unsubscribed CompositeSubscription immediately unsubscribes
     * anything added to it later.
     */
    private var subscription: CompositeSubscription

    val login = PublishRelay.create<String>()
    val password = PublishRelay.create<String>()

    /**
     * Starts false so the button stays disabled until both fields hold non-empty text.
     */
    val signInEnabled = BehaviorRelay.create<Boolean>(false)
    val signInClicks = PublishRelay.create<Unit>()
    val signInSuccess = PublishRelay.create<User>()
    val signInFailure = PublishRelay.create<String>()

    /**
     * Set true when a request starts and set false on success or on any error.
     */
    val showLoading = BehaviorRelay.create<Boolean>(false)

    init {
        subscription = CompositeSubscription()
        connected = false
    }

    fun connect() {
        // Local pair type that carries both fields through combineLatest.
        data class Credentials(val login: String, val password: String)

        // A repeated call returns early so the relays are not subscribed twice.
        if (connected)
            return

        subscription = CompositeSubscription()

        // combineLatest waits until login and password have each emitted once. publish() shares
        // one upstream between the enable check and the click handler, and nothing flows until
        // connect() below.
        val credentials = Observable.
                combineLatest(login.share(), password.share(), { login, password -> Credentials(login, password) }).
                publish()

        // check if credentials are not empty and pass it to signInEnabled - so as sign in button can
        // display correct state
        subscription += credentials.
                map { it.login.length > 0 && it.password.length > 0 }.
                subscribe(signInEnabled)

        // withLatestFrom ignores clicks that come before any credentials exist. switchMap drops a
        // request that is still running when a new click arrives.
        subscription += signInClicks.
                withLatestFrom(credentials,  { _, c -> c}).
                switchMap { var user: User? = null
                           showLoading.call(true)
                           // Both subscribeOn and observeOn use ioScheduler, so the database
                           // writes and relay calls below run there.
                           api.login(it.login, it.password).
                                   subscribeOn(ioScheduler).observeOn(ioScheduler).
                                   doOnNext { user = it
                                        database.saveUser(it)

                                   }.
                                   doOnError {
                                       showLoading.call(false)
                                       // An unresolvable host is reported with the localized
                                       // no-connection text instead of the exception message.
                                       if(it is UnknownHostException)
                                           signInFailure.call(TorvabexApplication.applicationContext?.getString(R.string.text_no_connection))
                                       else {
                                           if(it is HttpException) {
                                               var body = it.response()?.errorBody()
                                               // The error body is parsed as JSON into
                                               // ErrorResponse. If there is no body, the result is
                                               // null and the message falls back to an empty
                                               // string.
                                               var error = Gson().fromJson(body?.string(), ErrorResponse::class.java)
                                               signInFailure.call(error?.message ?: "");
                                           }
                                           else
                                           signInFailure.call(it.message ?:"")
                                           }
                                       }.switchMap {

                                        // user is assigned in doOnNext above, which runs before this
                                        // switchMap receives the user.
                                        api.getFavorites(user?.authToken!!)
                                                .doOnNext {

                                                    // Alarms for the previously stored favourites are
                                                    // cancelled before the table is replaced, so removed
                                                    // favourites stop firing.
                                                    for (f in database.fetchFavorites()) {
                                                        Reminder.cancelAlarm(f.presentationId)
                                                    }

                                                    database.deleteFavorites()
                                                    database.saveFavorites(it)

                                                    val ids = it.map { it.presentationId }

                                                    // remind about favourites starting at least 15 minutes from now
                                                    database.fetchPresentations()
                                                                    .filter { ids.contains(it.presentationId) }
                                                                    .filter { it.startTime != null }
                                                                    .forEach{
                                                        // Only presentations at least 15 minutes away get a
                                                        // reminder, set 15 minutes before the start. With a
                                                        // start at 10:30 and now 10:00, the gap is 30
                                                        // minutes and the alarm is set for 10:15. A start at
                                                        // 10:10 is skipped.
                                                        if((DateUtil.getCalendarFromDateTimeString(it.startTime).timeInMillis
                                                                - DateUtil.getCalendarFromDateTimeString(DateUtil.getCurrentTime()).timeInMillis) >= (15 * 60* 1000))
                                                        Reminder.remind(DateUtil.getCalendarFromDateTimeString(it.startTime).timeInMillis - (15 * 60* 1000),
                                                                "Favourite presentation",
                                                                "${it.presentationTitle} start in 15 minutes.",
                                                                it.presentationId)

                                                    }

                                                }
                                                .doOnError {
                                                    // A failure while fetching favourites still reports
                                                    // the message, and afterwards it emits signInSuccess
                                                    // with the user who was already saved.
                                                    showLoading.call(false);
                                                    if(it is HttpException) {
                                                        var body = it.response()?.errorBody()
                                                        var error = Gson().fromJson(body?.string(), ErrorResponse::class.java)
                                                        signInFailure.call(error?.message ?: "");
                                                    }
                                                    else
                                                        signInFailure.call(it.message ?:"")
                                                    signInSuccess.call(user);                           Log.e("ER", it.message ?:"") }
                                    }.
                                    map { showLoading.call(false)
                                        signInSuccess.call(user) }.
                                    onErrorResumeNext { Observable.just(Unit) }
                       }.
                       subscribe()

        // The published credentials are connected only after both subscribers are attached, so
        // neither misses the first values.
        subscription += credentials.connect()

        connected = true
    }

    fun disconnect() {
        // Ends a running login or favourites request; connect() builds a fresh subscription.
        subscription.unsubscribe()
        // Allows connect() to build a fresh chain.
        connected = false
    }
}
