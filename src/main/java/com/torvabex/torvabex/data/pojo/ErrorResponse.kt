/*
 * Error body holding a message and two optional integer status codes.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    var message: String,
    var status: Int?,
    @SerializedName("response_status") var responseStatus: Int?
)
