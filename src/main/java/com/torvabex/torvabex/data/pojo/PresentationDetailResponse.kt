/*
 * Holds one presentation's details as read by Gson; count has no annotation, so its JSON key is
 * simply "count".
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class PresentationDetailResponse(
    @SerializedName("presentation_id")
    var presentationId: Int,

    @SerializedName("presentation_type")
    var presentationType: String,

    @SerializedName("presenter_name")
    var presenterName: String?, //This is optional (?)

    var count: Int
)
