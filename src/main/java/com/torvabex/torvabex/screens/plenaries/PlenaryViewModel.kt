/*
 * Holds the plenary screen's state in relays and wires the database load and PDF downloads to them
 * between connect and disconnect. connect loads plenaries from the database, sorts them and pushes
 * them into populatePlenariesList. It then turns each plenary pushed into downloadClick into a
 * download whose file goes to showPDF, or into a message on showError or showIssue.
 * showDownloading is true while a download runs. disconnect drops both chains, and a later connect
 * builds them again.
 */
package com.torvabex.torvabex.screens.plenaries

import android.util.Log
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.plusAssign
import com.jakewharton.rxrelay.BehaviorRelay
import com.jakewharton.rxrelay.PublishRelay
import java.io.File
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class PlenaryViewModel(private val api: ApiService,
                       private val ioScheduler: Scheduler,
                       private val database: DatabaseManager
) {

    /**
     * Replays the latest list to each new subscriber, so a view attached after loading still gets
     * it.
     */
    val populatePlenariesList: BehaviorRelay<List<Plenary>> = BehaviorRelay.create()

    val showError: PublishRelay<String> = PublishRelay.create()

    val showPDF: PublishRelay<File> = PublishRelay.create()

    val showIssue: PublishRelay<String> = PublishRelay.create()

    val downloadClick: PublishRelay<Plenary> = PublishRelay.create()

    /**
     * Starts at false, so a new subscriber sees no download in progress until one begins.
     */
    val showDownloading: BehaviorRelay<Boolean> = BehaviorRelay.create(false)

    private var connected: Boolean = false

    private var subscription: CompositeSubscription = CompositeSubscription()

    fun connect() {

        if(connected)
            return

        // A fresh composite is needed because one already unsubscribed in disconnect would
        // unsubscribe anything added to it at once.
        subscription = CompositeSubscription()
        // Read on the calling thread before the callable runs. A plenary with no matching
        // "Plenary" presentation has no start time, which dateFromPlenaryString reads as now.
        val allPresentations = database.fetchPresentations()

        // Plenaries are ordered by the start time of their matching "Plenary" presentation
        subscription += Observable
                .fromCallable { database.fetchPlenaries().sortedBy { DateUtil.dateFromPlenaryString(allPresentations.firstOrNull { presentation -> presentation.presentationId == it.id && presentation.presentationSubtype == "Plenary"}?.startTime) } }
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext { populatePlenariesList.call(it) }
                .doOnError { Log.e("ERR", "Eroare") }
                .map { Unit }
                .onErrorResumeNext { Observable.just(Unit) }
                .subscribe()

        // switchMap drops the previous download when another plenary is clicked. Errors are mapped
        // to Unit so that a failed download does not end this click chain.
        subscription += downloadClick
                .switchMap { plenary ->
                    if(!plenary.pdfUrl.isEmpty()) {
                        showDownloading.call(true)
                        api
                            .downloadFile(null, plenary.pdfUrl)
                            ?.subscribeOn(ioScheduler)
                            ?.doOnNext (
                                { showDownloading.call(false); showPDF.call(it) }                            )
                            ?.doOnError (
                                { showDownloading.call(false); showError.call("Invalid download URL"); Log.e("Eroare", it.toString()) } )
                            ?.map { Unit }
                            ?.onErrorResumeNext { Observable.just(Unit) }
                    } else {
                        showIssue.call("No download URL for this plenary")
                        Observable.just(Unit)
                    }
                }
                .subscribe()

        // Set only after both chains are subscribed. Until disconnect, further connect calls
        // return at once.
        connected = true
    }

    fun disconnect() {
        subscription.unsubscribe()
        connected = false
    }
}
