/*
 * Kotlin helpers for RxJava 1 and views: += and bind gather subscriptions into one
 * CompositeSubscription so they can be unsubscribed together, to subscribes with delivery on the
 * Android main thread, strike toggles a TextView's strike-through, and reportSent routes the
 * result of sending a form to view callbacks.
 */
package com.torvabex.torvabex.utils

import android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
import android.util.Log
import android.widget.TextView
import com.torvabex.torvabex.data.pojo.ErrorResponse
import com.torvabex.torvabex.data.pojo.Status
import com.google.gson.Gson
import retrofit2.HttpException
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

operator fun CompositeSubscription.plusAssign(subscription: Subscription) {
    this.add(subscription)
}

fun bind(vararg bindings: Subscription): CompositeSubscription
        = CompositeSubscription().apply { bindings.forEach { this += it } }

/**
 * observeOn moves only the delivery of items to the main thread; upstream work keeps its own
 * scheduler.
 */
infix fun <T> Observable<T>.to(action: Action1<T>): Subscription
        = observeOn(AndroidSchedulers.mainThread()).subscribe(action)

infix fun <T> Observable<T>.to(action: (T)-> Unit): Subscription
        = observeOn(AndroidSchedulers.mainThread()).subscribe { action(it) }

fun TextView.strike(strikeIt: Boolean)
{
   // Setting or clearing only this bit leaves the view's other paint flags as they were.
   paintFlags = if (strikeIt) paintFlags or STRIKE_THRU_TEXT_FLAG else paintFlags and STRIKE_THRU_TEXT_FLAG.inv()
}

/**
 * Reports a sent form's answer to the view: loading ends, then an answer with no message shows
 * home and any other answer shows its message as a failure.
 */
fun Observable<Status>.reportSent(showLoading: Action1<Boolean>, showHome: Action1<Unit>, showFailure: Action1<String>): Observable<Unit> =
        doOnNext {
            showLoading.call(false)
            if (it.message == null) {
                showHome.call(Unit)
            } else {
                showFailure.call(it.message)
            }
        }
        .doOnError {
            Log.e("Eroare", "$it")
            showLoading.call(false)
            if (it is HttpException) {
                // For HTTP errors the message is read from the error body as ErrorResponse JSON;
                // if either is missing, showFailure gets null.
                val errorBody = it.response()?.errorBody()?.string()
                val errorResponse = Gson().fromJson(errorBody, ErrorResponse::class.java)
                showFailure.call(errorResponse?.message)
            } else {
                showFailure.call(it.message)
            }
        }
        .map {}
        .onErrorResumeNext { Observable.just(Unit) }
