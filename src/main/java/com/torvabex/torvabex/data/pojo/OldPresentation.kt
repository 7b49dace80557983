/*
 * Describes one presentation as Gson reads it from JSON, with each annotated property mapped to a
 * snake_case key. Most keys come from the companion's constants, so the mapping and any code that
 * builds or reads those keys share one spelling. The no-argument constructor supplies defaults for
 * every property. The companion also holds subtype names and numeric role codes.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class OldPresentation(
        var favorite: Int,
        @SerializedName("end_time")
        var endTime: String?,
        @SerializedName("presentation_authors")
        var presentationAuthors: List<Any>,
        @SerializedName("presentation_authors_id")
        var presentationAuthorsId: List<Any>,
        @SerializedName(PRESENTATION_DESCRIPTION)
        var presentationDescription: String,
        @SerializedName(PRESENTATION_ID)
        var presentationId: Int,
        @SerializedName(PRESENTATION_NUMBER)
        var presentationNumber: String,
        @SerializedName(PRESENTATION_SUBTYPE)
        var presentationSubtype: String,
        @SerializedName(PRESENTATION_TITLE)
        var presentationTitle: String,
        @SerializedName(PRESENTATION_TYPE)
        var presentationType: String,
        @SerializedName(ROOM_ID)
        var roomId: Int,
        @SerializedName(ROOM_NAME)
        var roomName: String,
        @SerializedName(SESSION_ID)
        var sessionId: String,
        @SerializedName(SPEAKER_IDS)
        var speakerIds: List<String>,
        @SerializedName("start_time")
        var startTime: String?,
        @SerializedName(TRACK_ORDER)
        var trackOrder: String,
        @SerializedName(TRACK_ID)
        var trackId: String,
        @SerializedName(AUTHORS)
        var authors: List<PresentationAuthor>,

        @SerializedName(IS_FAVORITE)
        val isFavorite: Int,
        @SerializedName(LOG_DETAILS)
        val logDetails: LogDetails?,

        var calendarId: Long
) {
    // Gives every property a placeholder. Ids and both favorite fields are -1, strings are empty,
    // lists are empty, logDetails is null and calendarId is 0L. With this constructor present,
    // Gson starts from these values, so a key missing from the JSON leaves its default in place
    // rather than null.
    constructor() : this(-1, "", emptyList(), emptyList(), "", -1, "", "", "", "", -1, "", "",
            emptyList(), "", "", "", emptyList(), -1, null, 0L)

    companion object {
        const val TYPE = "presentation"

        // Each constant here matches one @SerializedName argument above, so renaming a constant
        // changes the JSON key that Gson reads.
        const val PRESENTATION_ID = "presentation_id"
        const val PRESENTATION_SUBTYPE = "presentation_subtype"
        const val PRESENTATION_TYPE = "presentation_type"
        const val PRESENTATION_TITLE = "presentation_title"
        const val PRESENTATION_DESCRIPTION = "presentation_description"
        const val PRESENTATION_NUMBER = "presentation_number"
        const val TRACK_ORDER = "track_order"
        const val TRACK_ID = "track_id"
        const val ROOM_ID = "room_id"
        const val ROOM_NAME = "room_name"
        const val SESSION_ID = "session_id"
        const val AUTHORS = "authors"
        const val IS_FAVORITE = "is_favorite"
        const val LOG_DETAILS = "log_details"
        const val FAVORITE = "favorite"

        // These are exact strings, some with spaces or capitals ("JAVA JAM", "Hosted Reception").
        // Any equality check against presentationSubtype or presentationType must match them
        // character for character.
        const val SUBTYPE_PRACTICE = "Practice"
        const val SUBTYPE_POSTER = "Poster"
        const val SUBTYPE_PANEL = "Panel"
        const val SUBTYPE_KEYNOTE = "Keynote"
        const val SUBTYPE_JUNIOR_CONFERENCE = "JuniorConference"
        const val SUBTYPE_JUNIOR_PAPER = "JuniorPaper"
        const val SUBTYPE_JAVA_JAM = "JAVA JAM"
        const val SUBTYPE_PLENARY = "Plenary"
        const val TYPE_STATIC = "Static"
        const val SUBTYPE_TUTORIAL = "Tutorial"
        const val SUBTYPE_HOSTED_RECEPTION = "Hosted Reception"
        const val SUBTYPE_FIRESIDE_CHEER = "Fireside Cheer"
        const val SUBTYPE_LUNCH = "Lunch"
        const val SUBTYPE_DINNER = "Dinner"
        const val SUBTYPE_CONCLUDING_DINNER = "Concluding Dinner"

        // Declared as plain val rather than const, so these role codes can't serve as annotation
        // arguments.
        val ROLE_AUTHOR = 3
        val ROLE_SESSION_ORGANIZER = 4
        val ROLE_TRACK_ORGANIZER = 5

        // START_TIME and END_TIME equal the literal keys used for startTime and endTime. favorite
        // and calendarId have no annotation, so Gson reads them under their property names.
        const val PRESENTATION_AUTHORS = "presentation_authors"
        const val PRESENTATION_AUTHORS_ID = "presentation_authors_id"
        const val SPEAKER_IDS = "speaker_ids"
        const val START_TIME = "start_time"
        const val END_TIME = "end_time"

    }
}
