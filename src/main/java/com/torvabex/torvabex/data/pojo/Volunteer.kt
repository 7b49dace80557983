/*
 * Holds a volunteer's contact details and quiz; only deviceId is renamed for JSON, and the other
 * fields use their own names.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Volunteer(
        @SerializedName("device_id")   var deviceId    : String,
        var name        : String,
        var phone       : String,
        var email       : String,
        var trackOrder  : String,
        var quiz        : QuizVolunteer) {
    /**
     * The default has empty strings and a new QuizVolunteer.
     */
    constructor() : this("","","","","",QuizVolunteer())

}
