/*
 * Loads the favorite presentations on the IO scheduler and hands them to a view through relays.
 * connect reads favorites, collects the matching presentations that have a start time, sorts them
 * by start time, then on the main thread clears the loading flag and publishes the list.
 * disconnect cancels the work and lets connect run again.
 */
package com.torvabex.torvabex.screens.favorite

import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.utils.plusAssign
import com.jakewharton.rxrelay.BehaviorRelay
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class FavoriteViewModel(
        private val api: ApiService,
        private val ioScheduler: Scheduler) {

    private val database = DatabaseManager(TorvabexApplication.applicationContext!!)
    /**
     * Replays the latest list, so a view that binds after the query finishes still gets it.
     */
    val populateFavoriteList = BehaviorRelay.create<List<Presentation>>()
    val showLoading = BehaviorRelay.create(false)
    private var subscription = CompositeSubscription()
    private var connected = false

    fun connect() {

        if (connected) {
            return
        }

        // A new CompositeSubscription is needed because one already unsubscribed by disconnect
        // would unsubscribe anything added later at once.
        subscription = CompositeSubscription()
        showLoading.call(true)

        subscription += Observable
                .fromCallable {
                    val presentationList = arrayListOf<Presentation>()
                    val favoriteList = database.fetchFavorites()
                    favoriteList.forEach { favorite ->
                        val presentations = database.fetchPresentations().filter {
                        it.presentationId == favorite.presentationId &&
                                it.presentationType == favorite.presentationType }
                        presentationList.addAll(presentations.filter { it.startTime != null })
                    }
                    presentationList.sortedBy { it.startTime }
                }
                .subscribeOn(ioScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { presentations ->
                    showLoading.call(false)
                    populateFavoriteList.call(presentations) }
                .doOnError { showLoading.call(false) }
                .map { }
                .onErrorResumeNext { Observable.just(Unit) }
                .subscribe()
        // This stays true after the query finishes, so a later connect reloads nothing until
        // disconnect runs.
        connected = true
    }

    fun disconnect() {
        subscription.unsubscribe()
        connected = false
    }
}
