/*
 * Holds four text answers, one per kind of presentation, under numbered JSON keys; empty defaults
 * allow construction without arguments.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class PresentationFeedback(
    @SerializedName("1_technical_papers")
    var tehnicalPapers: String = "",

    @SerializedName("2_panels")
    var panels: String = "",

    @SerializedName("3_plenary")
    var plenary: String = "",

    @SerializedName("4_eph")
    var eph: String = ""
)
