/*
 * Holds one presentation record that Gson fills from JSON, with the companion object supplying the
 * JSON key names used by the field annotations. Every constructor parameter has a default, so
 * Kotlin also gives the class a no-arg constructor, and a field whose key is missing from the JSON
 * keeps its default. The companion also holds the type, subtype and role constants.
 * fromOldPresentation copies an OldPresentation field by field and leaves bestPaperOn as null.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

/**
 * The favorite and calendarId fields have no annotation, so Gson maps them by their Kotlin names.
 * The favorite field is separate from isFavorite, which is read from the is_favorite key and
 * cannot be changed after construction. The endTime and startTime fields are nullable and default
 * to an empty string, so callers must handle both null and empty.
 */
data class Presentation(

    var favorite: Int = -1,

    @SerializedName(value = END_TIME)
    var endTime: String? = "",

    @SerializedName(value = PRESENTATION_AUTHORS)
    var presentationAuthors: List<Any> = emptyList(),

    @SerializedName(value = PRESENTATION_AUTHORS_ID)
    var presentationAuthorsId: List<Any> = emptyList(),

    @SerializedName(value = PRESENTATION_DESCRIPTION)
    var presentationDescription: String = "",

    @SerializedName(value = PRESENTATION_ID)
    var presentationId: Int = -1,

    @SerializedName(value = PRESENTATION_NUMBER)
    var presentationNumber: String = "",

    @SerializedName(value = PRESENTATION_SUBTYPE)
    var presentationSubtype: String = "",

    @SerializedName(value = PRESENTATION_TITLE)
    var presentationTitle: String = "",

    @SerializedName(value = PRESENTATION_TYPE)
    var presentationType: String = "",

    @SerializedName(value = ROOM_ID)
    var roomId: Int = -1,

    @SerializedName(value = ROOM_NAME)
    var roomName: String = "",

    @SerializedName(value = SESSION_ID)
    var sessionId: String = "",

    @SerializedName(value = SPEAKER_IDS)
    var speakerIds: List<String> = emptyList(),

    @SerializedName(value = START_TIME)
    var startTime: String? = "",

    @SerializedName(value = TRACK_ORDER)
    var trackOrder: String = "",

    @SerializedName(value = TRACK_ID)
    var trackId: String = "",

    @SerializedName(value = AUTHORS)
    var authors: List<PresentationAuthor> = emptyList(),

    @SerializedName(value = IS_FAVORITE)
    val isFavorite: Int = -1,
    @SerializedName(value = LOG_DETAILS)
    val logDetails: LogDetails? = null,
    var calendarId: Long = 0L,

    @SerializedName(BEST_PAPER_ON)
    val bestPaperOn: String? = null

) {
    companion object {
        // Presentation Type Constants
        const val TYPE = "presentation"
        /**
         * These values are plain strings, so any equality check against them depends on exact case
         * and spacing.
         */
        const val TYPE_STATIC = "Static"

        // Presentation Subtype Constants
        const val SUBTYPE_KEYNOTE = "Keynote"
        const val SUBTYPE_DINNER = "Dinner"
        const val SUBTYPE_LUNCH = "Lunch"
        const val SUBTYPE_HOSTED_RECEPTION = "Hosted Reception"
        const val SUBTYPE_POSTER = "Poster"
        const val SUBTYPE_PLENARY = "Plenary"
        /**
         * The spellings here differ in case, in spacing and in joined words, for example JAVA JAM
         * next to JuniorPaper. Each must stay exactly as written for string matches to succeed.
         */
        const val SUBTYPE_JAVA_JAM = "JAVA JAM"
        const val SUBTYPE_PANEL = "Panel"
        const val SUBTYPE_FIRESIDE_CHEER = "Fireside Cheer"
        const val SUBTYPE_JUNIOR_PAPER = "JuniorPaper"
        const val SUBTYPE_JUNIOR_CONFERENCE = "JuniorConference"
        const val SUBTYPE_TUTORIAL = "Tutorial"
        const val SUBTYPE_CONCLUDING_DINNER = "Concluding Dinner"
        const val SUBTYPE_PRACTICE = "Practice"
        // Presentation Constant Fields
        const val PRESENTATION_AUTHORS = "presentation_authors"
        /**
         * Each key here is referenced by a field annotation above, so changing a value changes
         * which JSON key that field is read from and written to.
         */
        const val PRESENTATION_AUTHORS_ID = "presentation_authors_id"
        const val PRESENTATION_DESCRIPTION = "presentation_description"
        const val PRESENTATION_ID = "presentation_id"
        const val PRESENTATION_NUMBER = "presentation_number"
        const val PRESENTATION_SUBTYPE = "presentation_subtype"
        const val PRESENTATION_TITLE = "presentation_title"
        const val PRESENTATION_TYPE = "presentation_type"
        const val ROOM_ID = "room_id"
        const val ROOM_NAME = "room_name"
        const val SESSION_ID = "session_id"
        const val SPEAKER_IDS = "speaker_ids"
        const val START_TIME = "start_time"
        const val END_TIME = "end_time"
        const val TRACK_ORDER = "track_order"
        const val TRACK_ID = "track_id"
        const val AUTHORS = "authors"
        const val BEST_PAPER_ON = "best_paper_on"


        /**
         * Role codes: author is 3, session organizer is 4, track organizer is 5.
         */
        const val ROLE_AUTHOR = 3
        const val ROLE_SESSION_ORGANIZER = 4
        const val ROLE_TRACK_ORGANIZER = 5
        /**
         * IS_FAVORITE and LOG_DETAILS are also annotation keys. FAVORITE is not used by any
         * annotation, and its value is the same as the name Gson uses by default for the favorite
         * field.
         */
        const val IS_FAVORITE = "is_favorite"
        const val LOG_DETAILS = "log_details"
        const val FAVORITE = "favorite"

        /**
         * The arguments are passed by position, so their order must match the constructor. Many
         * neighbouring parameters are Strings, so reordering them would still compile but would
         * silently swap values; only the last argument, bestPaperOn, is fixed to null.
         */
        fun fromOldPresentation(oldPresentation: OldPresentation) = Presentation(
            oldPresentation.favorite,
            oldPresentation.endTime,
            oldPresentation.presentationAuthors,
            oldPresentation.presentationAuthorsId,
            oldPresentation.presentationDescription,
            oldPresentation.presentationId,
            oldPresentation.presentationNumber,
            oldPresentation.presentationSubtype,
            oldPresentation.presentationTitle,
            oldPresentation.presentationType,
            oldPresentation.roomId,
            oldPresentation.roomName,
            oldPresentation.sessionId,
            oldPresentation.speakerIds,
            oldPresentation.startTime,
            oldPresentation.trackOrder,
            oldPresentation.trackId,
            oldPresentation.authors,
            oldPresentation.isFavorite,
            oldPresentation.logDetails,
            oldPresentation.calendarId,
            null
        )
    }

}
