/*
 * Holds a user record read by Gson, with each field bound to its snake_case JSON key.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class User(
        @SerializedName("auth_token")
        val authToken: String,
        @SerializedName("role_level")
        val roleLevel: Int,
        @SerializedName("registered")
        val registered: Boolean,
        @SerializedName("session_ids")
        val sessionIds: List<String>,
        @SerializedName("download_interval")
        val downloadInterval: DownloadInterval?
) {
    /**
     * The no-argument default uses role -1 and an empty DownloadInterval rather than null.
     */
    constructor(): this("", -1,false, emptyList(), DownloadInterval())

    /**
     * USER_ID names no field of this class.
     */
    companion object {
        const val TYPE = "user"
        const val USER_ID = "user_id"
        const val AUTH_TOKEN = "auth_token"
        const val ROLE_LEVEL = "role_level"
        const val REGISTERED = "registered"
        const val SESSION_IDS = "session_ids"
        const val DOWNLOAD_INTERVAL = "download_interval"
    }
}
