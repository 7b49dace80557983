/*
 * Device registration payload: device defaults to "android", and pushToken is serialized under the
 * "apn_token" key.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("device")
    var device: String = "android",
    @SerializedName("device_sn")
    var deviceId: String = "",
    @SerializedName("apn_token")
    var pushToken: String = ""
)
