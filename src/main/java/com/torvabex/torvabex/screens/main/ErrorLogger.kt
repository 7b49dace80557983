/*
 * Logs a throwable's string form under the tag Eroare.
 */
package com.torvabex.torvabex.screens.main

import android.util.Log

internal object ErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        Log.e("Eroare", e.toString())
    }
}
