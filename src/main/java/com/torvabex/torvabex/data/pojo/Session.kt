/*
 * Holds one session as Gson maps it from JSON. Each annotated property is bound to the key in a
 * companion constant, and id is bound by its own name. The junior and plenary flags are typed
 * String, not Boolean.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Session(

    var id: Int,
    @SerializedName(IS_JUNIOR_SESSION) var isJuniorSession: String,
    @SerializedName(IS_PLENARY_SESSION) var isPlenarySession: String,
    @SerializedName(ORGANIZERS) var organizers: List<Any>,
    @SerializedName(SESSION_NAME) var sessionName: String,
    @SerializedName(SESSION_ORDER) var sessionOrder: Int,
    @SerializedName(TRACK_ID) var trackId: Int,
    @SerializedName(TRACK_ORDER) var trackOrder: Int

) {
    /**
     * Builds a placeholder session: -1 for id and for all three order fields, with empty strings
     * and an empty organizer list.
     */
    constructor() : this(
        -1,
        "", "", emptyList(),
        "", -1, -1, -1
    )

    companion object {
        const val SESSION_ID = "session_id"
        const val SESSION_NAME = "session_name"
        const val TRACK_ID = "track_id"
        const val TRACK_ORDER = "track_order"
        const val SESSION_ORDER = "session_order"
        const val IS_PLENARY_SESSION = "is_plenary_session"
        const val IS_JUNIOR_SESSION = "is_junior_session"
        const val ORGANIZERS = "organizers"
        const val TYPE = "session"
    }
}
