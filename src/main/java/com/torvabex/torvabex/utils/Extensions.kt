package com.torvabex.torvabex.utils

import android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
import android.widget.TextView
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

/**
 * Lets subscriptions be collected with +=.
 */
operator fun CompositeSubscription.plusAssign(subscription: Subscription) {
    this.add(subscription)
}

fun bind(vararg bindings: Subscription): CompositeSubscription
        = CompositeSubscription().apply { bindings.forEach { this += it } }

/**
 * Delivers emissions on the main thread, so the action can touch views.
 */
infix fun <T> Observable<T>.to(action: Action1<T>): Subscription
        = observeOn(AndroidSchedulers.mainThread()).subscribe(action)

infix fun <T> Observable<T>.to(action: (T)-> Unit): Subscription
        = observeOn(AndroidSchedulers.mainThread()).subscribe { action(it) }

fun TextView.strike(strikeIt: Boolean)
{
   // Sets or clears only the strike-through bit and keeps the other paint flags.
   paintFlags = if (strikeIt) paintFlags or STRIKE_THRU_TEXT_FLAG else paintFlags and STRIKE_THRU_TEXT_FLAG.inv()
}

@JvmName("strikeView")
fun strike(view: TextView, strikeIt: Boolean) = view.strike(strikeIt)
