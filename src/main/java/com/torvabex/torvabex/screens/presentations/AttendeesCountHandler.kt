/*
 * Finishes an attendee-count update once the server answers: it hides the loading indicator and,
 * only for a status of "1", shows an info toast. The toast text depends on the shared notShow
 * flag. Because the flag is a Ref.IntRef, the caller can change it after building the handler, and
 * the current value is read when the handler runs.
 */
package com.torvabex.torvabex.screens.presentations

import android.content.Context
import android.widget.Toast
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.AddPresentationDetailResponse
import es.dmoral.toasty.Toasty
import kotlin.jvm.internal.Ref

/**
 * Related to [PresentationDetailsController.onEditAttendeesCount]
 */
class AttendeesCountHandler(
    private val controller: PresentationDetailsController,
    private val notShow: Ref.IntRef
) : (AddPresentationDetailResponse) -> Unit {
    override fun invoke(response: AddPresentationDetailResponse) {
        controller.showLoading(false)

        // Only a status of "1" shows the confirmation message
        if (response.status == "1") {
            // Exactly 1 picks the no-show message; any other value, including 0, picks the
            // added-attendees message.
            val attendanceMessage =
                if (notShow.element == 1) controller.context.getString(R.string.no_show_message) else
                    controller.context.getString(R.string.added_attendees_message)
            Toasty.info(
                TorvabexApplication.applicationContext as Context,
                attendanceMessage,
                Toast.LENGTH_LONG
            )
                .show()
        }
    }
}
