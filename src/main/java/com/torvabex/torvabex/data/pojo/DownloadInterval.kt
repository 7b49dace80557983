/*
 * Date range whose nullable ends default to empty strings when their keys are absent.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class DownloadInterval(
    @SerializedName("date_in")
    val dateIn: String? = "",
    @SerializedName("date_out")
    val dateOut: String? = ""
)
