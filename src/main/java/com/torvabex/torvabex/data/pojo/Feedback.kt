/*
 * Carries one feedback entry for Gson: contact details, guest and registrant flags, and a nested
 * QuizFeedback.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Feedback (
    @SerializedName("device_id")
    var deviceId: String,
    var guest:Boolean,
    var registrant:Boolean,
    var name:String,
    var phone:String,
    var email:String,
    var quiz: QuizFeedback
) {
    constructor(): this("",false, false, "","","", QuizFeedback())
}
