/*
 * Reacts to a date picked in a spinner. It keeps the presentations whose start time, converted to
 * a day, equals the picked entry in dates. The filtering runs on an IO thread, and the result is
 * stored in controller.presentationsList and shown on the main thread. The shared BooleanRef
 * select gates all of this: work runs only while it is true, and a successful result sets it
 * false. Errors hide the loading indicator, get logged, and are turned into a Unit so subscribe
 * needs no error handler.
 */
package com.torvabex.torvabex.screens.main

import android.util.Log
import android.view.View
import android.widget.AdapterView
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.utils.DateUtil
import kotlin.jvm.internal.Ref
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DateSpinnerListener(
    private val select: Ref.BooleanRef,
    private val controller: MainController,
    private val sortedPresentation: List<Presentation>,
    private val dates: List<String>
) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        if (select.element) {
            // The loading indicator is shown even if controller.subscription is null; in that case
            // the argument of the safe call is never evaluated and no filtering runs.
            controller.showLoading(true)
            controller.subscription?.add(
                Observable.fromCallable {
                    val filteredList = arrayListOf<Presentation>()
                    for (p in sortedPresentation) {
                        // Presentations with a null startTime are skipped. dates[position] relies
                        // on the spinner positions matching the indices of dates.
                        if (p.startTime != null && DateUtil.convertISODateToDay(p.startTime!!) == dates[position]) {
                            filteredList.add(p)
                        }
                    }
                    filteredList
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        controller.showLoading(false)
                        controller.presentationsList = it
                        controller.showPresentationsForDay(null, it, "main")
                        // Reset only on success, so after an error the next selection filters
                        // again.
                        select.element = false
                    }
                    .doOnError {
                        controller.showLoading(false)
                        Log.e("Eroare", it.toString())
                    }
                    .map { }
                    .onErrorResumeNext { Observable.just(Unit) }
                    .subscribe()

            )
        }
    }
}
