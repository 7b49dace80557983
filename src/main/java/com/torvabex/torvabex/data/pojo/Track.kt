/*
 * Holds one track read by Gson, with snake_case JSON keys bound to fields; the junior and plenary
 * flags are kept as strings.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Track(
        var id: Int,
        @SerializedName("is_junior_track") var isJuniorTrack: String,
        @SerializedName("is_plenary_track")  var isPlenaryTrack: String,
        var organizers: List<Any>,
        @SerializedName("track_name") var trackName: String,
        @SerializedName("track_order") var trackOrder: Int
)
{
    /**
     * These keys mirror the serialized names, except TYPE and TRACK_ID, since id is serialized as
     * "id".
     */
    companion object {
        const val TYPE = "track"
        const val TRACK_ID = "track_id"
        const val TRACK_ORDER = "track_order"
        const val TRACK_NAME = "track_name"
        const val IS_JUNIOR_TRACK = "is_junior_track"
        const val IS_PLENARY_TRACK = "is_plenary_track"
        const val ORGANIZERS = "organizers"
    }

    /**
     * The no-argument default uses -1 for id and order and empty values elsewhere.
     */
    constructor(): this(-1,"","",listOf(),"",-1)

}
