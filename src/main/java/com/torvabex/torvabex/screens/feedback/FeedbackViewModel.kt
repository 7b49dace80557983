/*
 * Collects an evaluation form into one Feedback object and posts it. connect subscribes each input
 * relay so that its values are written into a field of that object. It also subscribes sendClicks,
 * so a valid click sets showLoading and posts the object through ApiService, and reportSent then
 * drives showLoading, showHome and showFailure. The object and all subscriptions live only between
 * connect and disconnect, and connected stops a second connect from building a second set. Values
 * pushed before connect are lost, because a PublishRelay does not replay.
 */
package com.torvabex.torvabex.screens.feedback

import android.content.Context
import android.provider.Settings
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Feedback
import com.torvabex.torvabex.utils.plusAssign
import com.torvabex.torvabex.utils.reportSent
import com.jakewharton.rxrelay.BehaviorRelay
import com.jakewharton.rxrelay.PublishRelay
import rx.Scheduler
import rx.subscriptions.CompositeSubscription

/**
 * Holds the evaluation form state as relays. The view pushes inputs in; the view model emits
 * loading state, failures and navigation events out.
 */
class FeedbackViewModel(
        private val api: ApiService, private val ioScheduler: Scheduler) {

    /**
     * Built once per view model from the application context. It is only read here, for the stored
     * user's token at send time.
     */
    private val database: DatabaseManager = DatabaseManager(TorvabexApplication.applicationContext as Context)

    val registrant: PublishRelay<Boolean> = PublishRelay.create()
    val guest: PublishRelay<Boolean> = PublishRelay.create()
    val track: PublishRelay<String> = PublishRelay.create()
    val professionalValue: PublishRelay<String> = PublishRelay.create()

    val technicalPaper: PublishRelay<String> = PublishRelay.create()
    val panels: PublishRelay<String> = PublishRelay.create()
    val plenary: PublishRelay<String> = PublishRelay.create()
    val electronic: PublishRelay<String> = PublishRelay.create()

    /**
     * The spinner position of the registration answer.
     */
    val registrationValue: PublishRelay<Int> = PublishRelay.create()
    /**
     * These three, together with website, app, liftTickets and suggestions, fill quiz.website;
     * lodging, facilities and food fill quiz.conferenceCenter instead.
     */
    val onlineRegistration: PublishRelay<String> = PublishRelay.create()
    val lodginReservations: PublishRelay<String> = PublishRelay.create()
    val onSiteServices: PublishRelay<String> = PublishRelay.create()

    val website: PublishRelay<String> = PublishRelay.create()
    val app: PublishRelay<String> = PublishRelay.create()

    val liftTickets: PublishRelay<String> = PublishRelay.create()
    val lodging: PublishRelay<String> = PublishRelay.create()
    val suggestions: PublishRelay<String> = PublishRelay.create()
    val facilities: PublishRelay<String> = PublishRelay.create()
    val food: PublishRelay<String> = PublishRelay.create()
    val ownWords: PublishRelay<String> = PublishRelay.create()

    val name: PublishRelay<String> = PublishRelay.create()
    val email: PublishRelay<String> = PublishRelay.create()
    val phone: PublishRelay<String> = PublishRelay.create()

    /**
     * Each click carries the form's validation result.
     */
    val sendClicks: PublishRelay<Boolean> = PublishRelay.create()

    /**
     * Starts false and replays its latest value, so a view that subscribes late still sees whether
     * a send is running.
     */
    val showLoading: BehaviorRelay<Boolean> = BehaviorRelay.create(false)
    val showHome: PublishRelay<Unit> = PublishRelay.create()
    val showFailure: PublishRelay<String> = PublishRelay.create()

    /**
     * A new instance is made on every connect, because an unsubscribed CompositeSubscription
     * immediately unsubscribes anything added to it later.
     */
    private var subscription: CompositeSubscription = CompositeSubscription()
    /**
     * Set only at the end of connect and cleared by disconnect; while it is true, connect does
     * nothing.
     */
    var connected: Boolean = false

    fun connect() {
        if (connected) {
            return
        }
        // Every input relay below writes into this one instance, and the send click posts it as it
        // stands.
        val feedback = Feedback()
        // The ANDROID_ID identifies the sender, or an empty string does when the platform returns
        // none.
        feedback.deviceId = Settings.Secure.getString(TorvabexApplication.applicationContext?.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        subscription = CompositeSubscription()

        // Each subscription writes over its field, so only the last value before a click is sent.
        // registrationValue is stored as the spinner position in text; for example, position 2
        // becomes "2".
        subscription.addAll(
                registrant.doOnNext { feedback.registrant = it }.subscribe(),
                guest.doOnNext { feedback.guest = it }.subscribe(),
                track.doOnNext { feedback.quiz.trackNumber = it }.subscribe(),
                professionalValue.doOnNext { feedback.quiz.profesional = it }.subscribe(),
                technicalPaper.doOnNext { feedback.quiz.presentation.tehnicalPapers = it }.subscribe(),
                panels.doOnNext { feedback.quiz.presentation.panels = it }.subscribe(),
                plenary.doOnNext { feedback.quiz.presentation.plenary = it }.subscribe(),
                electronic.doOnNext { feedback.quiz.presentation.eph = it }.subscribe(),
                registrationValue.doOnNext { feedback.quiz.registration = it.toString() }.subscribe(),
                onlineRegistration.doOnNext { feedback.quiz.website.onlineRegistration = it }.subscribe(),
                lodginReservations.doOnNext { feedback.quiz.website.lodginReservations = it }.subscribe(),
                onSiteServices.doOnNext { feedback.quiz.website.onSiteServices = it }.subscribe(),
                website.doOnNext { feedback.quiz.website.website = it }.subscribe(),
                app.doOnNext { feedback.quiz.website.app = it }.subscribe(),
                liftTickets.doOnNext { feedback.quiz.website.liftTickets = it }.subscribe(),
                suggestions.doOnNext { feedback.quiz.website.suggestions = it }.subscribe(),
                lodging.doOnNext { feedback.quiz.conferenceCenter.lodging = it }.subscribe(),
                facilities.doOnNext { feedback.quiz.conferenceCenter.facilities = it }.subscribe(),
                food.doOnNext { feedback.quiz.conferenceCenter.food = it }.subscribe(),
                ownWords.doOnNext { feedback.quiz.ownWords = it }.subscribe(),
                name.doOnNext { feedback.name = it }.subscribe(),
                email.doOnNext { feedback.email = it }.subscribe(),
                phone.doOnNext { feedback.phone = it }.subscribe()
        )

        // Only valid forms are sent. switchMap drops an in-flight request if another click arrives.
        subscription += sendClicks
                .filter { it }
                .switchMap {
                    // Runs on the thread that delivered the click, before the request is
                    // subscribed on ioScheduler.
                    showLoading.call(true)
                    // The user's token goes along when one is stored; the form does not need a login.
                    api.addEvaluation(feedback, database.getUser()?.authToken)
                            .subscribeOn(ioScheduler)
                            .reportSent(showLoading, showHome, showFailure)
                }
                .subscribe()

        connected = true
    }

    fun disconnect() {
        // Stops every input and send subscription, including a request in flight. The Feedback
        // built by connect is dropped, and the next connect starts a blank one.
        subscription.unsubscribe()
        connected = false
    }
}
