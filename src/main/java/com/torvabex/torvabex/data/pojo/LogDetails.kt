/*
 * Pairs a nullable canceled value with a nullable log message; both default to empty.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class LogDetails (
    var canceled:String?,
    @SerializedName("log_message")
    var logMessage:String?
){
    constructor():this("","")
}
