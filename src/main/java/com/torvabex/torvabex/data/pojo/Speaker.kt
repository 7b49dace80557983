/*
 * Holds one speaker as Gson maps it from JSON. Each annotated property is bound to the key in a
 * companion constant, and id is bound by its own name. An extra position field sits beside the
 * JSON data in the class body, so the data-class methods ignore it.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Speaker(
    var id: Int,
    @SerializedName(BIO) var bio: String,
    @SerializedName(FIRST_NAME) var firstName: String,
    @SerializedName(LAST_NAME) var lastName: String,
    @SerializedName(AVATAR_CONTENT_TYPE) var avatarContentType: String,
    @SerializedName(AVATAR_FILE_NAME) var avatarFileName: String,
    @SerializedName(AVATAR_FILE_SIZE) var avatarFileSize: Int,
    @SerializedName(PRESENTATION_COUNT) var presentationsCount: Int,
    @SerializedName(PRESENTATION_IDS) var presentationIds: String,
    @SerializedName(WORK_AFFILIATION) var workAffiliation: String,
    @SerializedName(FULL_NAME) var fullName: String,
    @SerializedName(AVATAR) var avatar: String
) {
    /**
     * Declared in the class body, so it is left out of the generated equals, hashCode, copy and
     * toString, and two speakers that differ only here compare equal. It starts at 0.
     */
    var position: Int = 0
    /**
     * Builds a placeholder speaker: id -1, file size and presentation count 0, and every text
     * field empty.
     */
    constructor() : this(
        -1, "",
        "", "", "", "", 0,
        0, "", "", "", ""
    )

    companion object {
        const val SPEAKER_ID = "speaker_id"
        const val FIRST_NAME = "first_name"
        const val LAST_NAME = "last_name"
        const val AVATAR_CONTENT_TYPE = "avatar_content_type"
        const val AVATAR_FILE_NAME = "avatar_file_name"
        const val AVATAR_FILE_SIZE = "avatar_file_size"
        const val PRESENTATION_COUNT = "presentations_count"
        const val PRESENTATION_IDS = "presentation_ids"
        const val WORK_AFFILIATION = "work_affiliation"
        const val FULL_NAME = "full_name"
        const val AVATAR = "avatar"
        const val BIO = "bio"
        const val TYPE = "speaker"
    }
}
