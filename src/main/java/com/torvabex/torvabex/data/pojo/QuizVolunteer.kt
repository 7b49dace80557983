/*
 * Holds a volunteer form: track and session ids as text, plus nested Review and Join answers,
 * under numbered JSON keys.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class QuizVolunteer(
    @SerializedName("1_track_id")
    var trackId: String = "",

    @SerializedName("2_session_id")
    var sessionId: String = "",

    @SerializedName("3_review")
    var review: Review = Review(),

    @SerializedName("4_join")
    var join: Join = Join()
)
