/*
 * Response callback that ignores the attendee-count response, so a caller passing it gets no
 * feedback.
 */
package com.torvabex.torvabex.screens.presentations

import com.torvabex.torvabex.data.pojo.AddPresentationDetailResponse

/**
 * Related to [PresentationDetailsController.onEditAttendeesCount]
 */
object NoOpAttendeesHandler : (AddPresentationDetailResponse) -> Unit {
    override fun invoke(response: AddPresentationDetailResponse) {
    }
}
