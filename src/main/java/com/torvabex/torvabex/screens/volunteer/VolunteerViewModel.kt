/*
 * Backs a volunteer sign-up form. It loads tracks from the local database into a spinner list,
 * reloads that track's sessions whenever a track is picked, and copies every input relay's value
 * onto one Volunteer object. On a send click it either asks for login or posts that Volunteer
 * through the API. The tracks and sessions lists hold a placeholder at index 0, so their indices
 * line up with spinner positions. connect() must run before the view emits, and disconnect() ends
 * every pipeline.
 */
package com.torvabex.torvabex.screens.volunteer

import android.content.Context
import android.provider.Settings
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.data.pojo.Volunteer
import com.torvabex.torvabex.utils.plusAssign
import com.torvabex.torvabex.utils.reportSent
import com.jakewharton.rxrelay.BehaviorRelay
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

/**
 * The ioScheduler is used only for the network request. The database reads run on the main thread.
 */
class VolunteerViewModel(
        private val api: ApiService, private val ioScheduler: Scheduler) {

    private val database: DatabaseManager = DatabaseManager(TorvabexApplication.applicationContext as Context)
    /**
     * track, session and sessionTrack carry spinner positions, not ids. Position 0 is the
     * placeholder.
     */
    val track: PublishRelay<Int> = PublishRelay.create()
    val session: PublishRelay<Int> = PublishRelay.create()
    val sessionTrack: PublishRelay<Int> = PublishRelay.create()

    val cbOnline: PublishRelay<Boolean> = PublishRelay.create()
    val cbInPerson: PublishRelay<Boolean> = PublishRelay.create()
    val cbTechnicalProblem: PublishRelay<Boolean> = PublishRelay.create()
    val cbPaperReview: PublishRelay<Boolean> = PublishRelay.create()
    val cbPublications: PublishRelay<Boolean> = PublishRelay.create()
    val cbWebsite: PublishRelay<Boolean> = PublishRelay.create()
    val cbDatabaseManagement: PublishRelay<Boolean> = PublishRelay.create()
    val cbConferenceOperations: PublishRelay<Boolean> = PublishRelay.create()
    val cbRegistration: PublishRelay<Boolean> = PublishRelay.create()
    val cbExhibitors: PublishRelay<Boolean> = PublishRelay.create()
    val cbElectronicPresentation: PublishRelay<Boolean> = PublishRelay.create()
    val cbPhotography: PublishRelay<Boolean> = PublishRelay.create()
    val cbNetworking: PublishRelay<Boolean> = PublishRelay.create()
    val cbJuniorEngineering: PublishRelay<Boolean> = PublishRelay.create()
    val cbFinance: PublishRelay<Boolean> = PublishRelay.create()
    val name: PublishRelay<String> = PublishRelay.create()
    val email: PublishRelay<String> = PublishRelay.create()
    val phone: PublishRelay<String> = PublishRelay.create()

    /**
     * Only true values start a send. False emissions are filtered out.
     */
    val sendClicks: PublishRelay<Boolean> = PublishRelay.create()

    /**
     * Emitted when no stored user exists at send time.
     */
    val showLogin: BehaviorRelay<Unit> = BehaviorRelay.create()
    val populateTracksList: BehaviorRelay<MutableList<String?>> = BehaviorRelay.create()
    val autocompleteSessions: BehaviorRelay<MutableList<String?>> = BehaviorRelay.create()
    /**
     * Starts false, so a late subscriber first sees the loading indicator hidden.
     */
    val showLoading: BehaviorRelay<Boolean> = BehaviorRelay.create(false)
    val showHome: PublishRelay<Unit> = PublishRelay.create()
    val showFailure: PublishRelay<String> = PublishRelay.create()
    /**
     * Index i matches position i in the list pushed to populateTracksList, once the placeholder
     * has been inserted at 0.
     */
    private val tracks: ArrayList<Track> = ArrayList()
    private val sessions: ArrayList<Session> = ArrayList()

    private var subscription: CompositeSubscription = CompositeSubscription()
    var connected: Boolean = false

    fun connect() {
        // Every pipeline below captures this one object, so input values accumulate on it until
        // send. deviceId comes from the device's Android ID.
        val volunteer = Volunteer()
        volunteer.deviceId = Settings.Secure.getString(TorvabexApplication.applicationContext?.contentResolver, Settings.Secure.ANDROID_ID)
        // Guards against building a second set of subscriptions on the same relays.
        if (connected) {
            return
        }
        // An RxJava 1 CompositeSubscription that has been unsubscribed immediately unsubscribes
        // anything added to it, so a fresh one is needed after disconnect().
        subscription = CompositeSubscription()

        // The database is read on the main thread because of subscribeOn below. Cleared before
        // refilling, as sessions are below, so a second connect() does not add the tracks again.
        subscription += Observable.fromCallable {
            tracks.clear()
            // Orders below 10 get a leading zero. For example, order 3 named "A" becomes "03 A"
            // and order 12 becomes "12 A".
            database.fetchTracks().sortedBy { it.trackOrder }
                    .map {
                        tracks.add(it)
                        if(it.trackOrder <= 9){
                            "0${it.trackOrder} ${it.trackName}"
                        }else{
                            "${it.trackOrder} ${it.trackName}"
                        }
                    }
        }
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // Prepend a placeholder entry shown first in the spinner
                    val list = it as ArrayList<String?>?
                    val track = Track()
                    // The mapped List is treated as a mutable ArrayList so the placeholder label
                    // can be inserted in front.
                    if (list != null) {
                        track.trackOrder = -1
                        track.trackName = "Select a track"
                        tracks.add(0, track)
                        list.add(0, track.trackName)
                    }
                    // BehaviorRelay replays this list to a view that subscribes later.
                    populateTracksList.call(list)
                }
                .doOnError {

                }
                .map {}
                .onErrorResumeNext { Observable.just(Unit) }
                .subscribe()

        // Each track position picked here rebuilds the session list for that track.
        subscription += sessionTrack
                .map {
                    // Position 0 or an empty list gives id -1, so only sessions whose trackId
                    // equals -1 pass the filter. Position 2 looks up tracks[2], the second real
                    // track.
                    var id = if (tracks.isNotEmpty() && it > 0) {
                        tracks[it].id
                    } else {
                        -1
                    }
                    // Cleared before refilling so that sessions[i] matches position i of the list
                    // emitted below.
                    sessions.clear()
                    database.fetchSessions().filter {
                        it.trackId == id
                    }.sortedBy {
                        it.sessionOrder
                    }.map {
                        sessions.add(it)
                        // Same zero padding as the track labels. Session order 5 becomes "05
                        // name".
                        if(it.sessionOrder <= 9) {
                            "0${it.sessionOrder} ${it.sessionName}"
                        }else{
                            "${it.sessionOrder} ${it.sessionName}"
                        }
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    val list = it as ArrayList<String?>?
                    val session = Session()
                    if (list != null) {
                        session.sessionOrder = -1
                        session.sessionName = "Select a Session"
                        sessions.add(0, session)
                        list.add(0, session.sessionName)
                    }
                    autocompleteSessions.call(list)
                }
                .doOnError {

                }
                .map {}
                .onErrorResumeNext { Observable.just(Unit) }
                .subscribe()

        // Each relay writes straight into volunteer. The !! calls require Volunteer() to have
        // created quiz, review and join, otherwise the write throws inside that subscriber.
        subscription.addAll(
                name.doOnNext { volunteer.name = it}.subscribe(),
                email.doOnNext { volunteer.email = it}.subscribe(),
                phone.doOnNext { volunteer.phone = it}.subscribe(),
                cbOnline.doOnNext { volunteer.quiz!!.review!!.online = it }.subscribe(),
                cbInPerson.doOnNext { volunteer.quiz!!.review!!.onSite = it }.subscribe(),
                cbTechnicalProblem.doOnNext { volunteer.quiz!!.join!!.technicalProgram = it }.subscribe(),
                cbPaperReview.doOnNext { volunteer.quiz!!.join!!.paperReview = it }.subscribe(),
                cbPublications.doOnNext { volunteer.quiz!!.join!!.publications = it }.subscribe(),
                cbWebsite.doOnNext { volunteer.quiz!!.join!!.website = it }.subscribe(),
                cbDatabaseManagement.doOnNext { volunteer.quiz!!.join!!.databaseManagement = it }.subscribe(),
                cbConferenceOperations.doOnNext { volunteer.quiz!!.join!!.onSiteOperations = it }.subscribe(),
                cbRegistration.doOnNext { volunteer.quiz!!.join!!.registration = it }.subscribe(),
                cbExhibitors.doOnNext { volunteer.quiz!!.join!!.exhibitorsPatrons = it }.subscribe(),
                cbElectronicPresentation.doOnNext { volunteer.quiz!!.join!!.electronicPresentation = it }.subscribe(),
                cbPhotography.doOnNext { volunteer.quiz!!.join!!.photographyVideo = it }.subscribe(),
                cbNetworking.doOnNext { volunteer.quiz!!.join!!.socialNetworking = it }.subscribe(),
                cbJuniorEngineering.doOnNext { volunteer.quiz!!.join!!.junior = it }.subscribe(),
                cbFinance.doOnNext { volunteer.quiz!!.join!!.finance = it }.subscribe(),
                track.map {
                    // Position 0 is the placeholder, so it leaves the track order empty.
                    if(tracks.isNotEmpty() && it > 0){
                        // Stores the track's order as text, not its id. An empty string means no
                        // track is chosen.
                        tracks[it].trackOrder.toString()
                    }else{
                        ""
                    }
                }
                        .doOnNext { volunteer.trackOrder = it }
                        .subscribe(),
                sessionTrack.map {
                    // sessionTrack has two subscribers: the one above reloads sessions, and this
                    // one records the chosen track's id on the quiz.
                    if(tracks.isNotEmpty() && it > 0){
                        tracks[it].id.toString()
                    }else{
                        ""
                    }
                }
                        .doOnNext { volunteer.quiz!!.trackId = it }
                        .subscribe(),
                session.map { if(sessions.isNotEmpty() && it > 0) sessions[it].id.toString() else "" }
                        .doOnNext { volunteer.quiz!!.sessionId = it }
                        .subscribe()
        )

        // switchMap drops the result of an earlier request still in flight when a new click
        // arrives.
        subscription += sendClicks
                .filter { it }
                .switchMap {
                    // Without a stored user, loading is hidden and the login screen is requested.
                    // The form data stays on volunteer for a later send.
                    if (!database.userExist()){
                        showLoading.call(false)
                        showLogin.call(Unit)
                        Observable.just(Unit)
                    }else {
                        // reportSent receives showLoading, showHome and showFailure, so it can
                        // update them from the request's outcome.
                        showLoading.call(true)
                        // The auth token comes from the stored user, and the request is subscribed
                        // on ioScheduler.
                        api.addToVolunteerList(volunteer, if(database.userExist()) database.getUser()?.authToken else null)
                                .subscribeOn(ioScheduler)
                                .reportSent(showLoading, showHome, showFailure)

                    }
                }
                .subscribe()

        // Set only after every pipeline exists, so an early return above leaves it false.
        connected = true
    }

    /**
     * Ends the pipelines and resets the flag, so the next connect() builds them again.
     */
    fun disconnect() {
        // This ends every pipeline at once. The composite cannot be reused, which is why connect()
        // creates a new one.
        subscription.unsubscribe()
        connected = false
    }

}
