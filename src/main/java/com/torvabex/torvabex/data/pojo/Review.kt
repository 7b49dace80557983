/*
 * Two yes/no flags, online and onsite, both false until set.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Review (
    @SerializedName("1_online")
    var online: Boolean = false,

    @SerializedName("2_onsite")
    var onSite: Boolean = false
)
