/*
 * Maps any throwable to an Observable emitting one Unit, so an errored stream can resume and
 * complete normally.
 */
package com.torvabex.torvabex.screens.main

import rx.Observable

internal object UnitFallbackObservable : Function1<Throwable, Observable<out Unit>> {
    override fun invoke(throwable: Throwable): Observable<out Unit> {
        return Observable.just(Unit)
    }
}
