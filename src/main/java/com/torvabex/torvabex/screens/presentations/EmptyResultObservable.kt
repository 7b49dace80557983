/*
 * Error fallback that turns any failure into a single Unit emission, so the stream completes
 * normally.
 */
package com.torvabex.torvabex.screens.presentations

import rx.Observable

/**
 * Related to [PresentationDetailsController.onEditAttendeesCount]
 */
object EmptyResultObservable : (Throwable) -> Observable<out Unit> {
    override fun invoke(e: Throwable): Observable<out Unit> =
        Observable.just(Unit)
}
