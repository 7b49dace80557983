/*
 * Holds one room as Gson maps it from JSON. Each annotated property reads the key named by a
 * companion constant, and id has no annotation, so it reads the key "id".
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Room(
    var id: Int,
    @SerializedName(IS_POSTER_ROOM) var isPosterRoom: Boolean,
    @SerializedName(NAME) var name: String,
    @SerializedName(PRESENTATION_IDS) var presentationIds: String,
    @SerializedName(PRESENTATION_COUNT) var presentationCounts: String
) {
    /**
     * Builds a placeholder room: id -1, not a poster room, and every text field empty.
     */
    constructor() : this(
        -1, false,
        "", "", ""
    )

    companion object {
        const val ROOM_ID = "room_id"
        const val NAME = "name"
        const val IS_POSTER_ROOM = "is_poster_room"
        const val PRESENTATION_COUNT = "presentations_count"
        const val PRESENTATION_IDS = "presentation_ids"
        const val TYPE = "room"
    }
}
