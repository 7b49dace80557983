/*
 * Handles a failed attendee-count update by hiding the loading indicator, showing an error toast
 * and logging the throwable. The toast text is the same whatever the error is.
 */
package com.torvabex.torvabex.screens.presentations

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.torvabex.torvabex.TorvabexApplication
import es.dmoral.toasty.Toasty

/**
 * Related to [PresentationDetailsController.onEditAttendeesCount]
 */
class AttendeesErrorHandler(
    private val controller: PresentationDetailsController
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        controller.showLoading(false)

        Toasty.error(TorvabexApplication.applicationContext as Context, "Invalid URL", Toast.LENGTH_LONG)
            .show()
        Log.e("Eroare", e.toString())
    }
}
