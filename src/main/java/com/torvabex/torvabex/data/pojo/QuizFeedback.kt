/*
 * Holds a full feedback form for one track: text answers plus nested answer objects, each under a
 * numbered JSON key used by Gson.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so QuizFeedback() gives an empty form whose nested objects exist
 * and can be filled in place.
 */
data class QuizFeedback(
    @SerializedName("track_no")
    var trackNumber: String = "",

    @SerializedName("1_profesional")
    var profesional: String = "",

    @SerializedName("2_presentation")
    var presentation: PresentationFeedback = PresentationFeedback(),

    @SerializedName("3_registration")
    var registration: String = "",

    @SerializedName("4_website")
    var website: EaseOfUse = EaseOfUse(),

    @SerializedName("6_conference_center")
    var conferenceCenter: ConferenceCenter = ConferenceCenter(),

    @SerializedName("7_in_your_words")
    var ownWords: String = ""
)
