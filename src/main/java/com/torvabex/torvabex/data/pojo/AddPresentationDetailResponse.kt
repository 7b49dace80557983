/*
 * Gson model for a response that pairs a status string with a presentation detail object.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class AddPresentationDetailResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("presentation_detail_response")
    val presentationDetailResponse: PresentationDetailResponse
)
