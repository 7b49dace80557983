/*
 * Mutable conference-center answers for lodging, facilities and food, serialized under
 * number-prefixed JSON keys.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class ConferenceCenter(
    @SerializedName("1_lodging")
    var lodging: String = "",
    @SerializedName("2_facilities")
    var facilities: String = "",
    @SerializedName("3_food")
    var food: String = ""
)
