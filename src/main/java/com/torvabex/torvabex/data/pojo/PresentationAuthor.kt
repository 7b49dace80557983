package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

/**
 * Position is declared outside the constructor, so it is not part of equals, hashCode, toString or copy
 */
data class PresentationAuthor(
    @SerializedName(ID)
    val id: String = "",

    @SerializedName(FULL_NAME)
    val fullName: String = "",

    @SerializedName(WORK)
    val work: String = "",

    @SerializedName(BIO)
    val bio: String = "",

    @SerializedName(AVATAR)
    val avatar: String = "") {

    /**
     * Defaults to 0. Gson still maps it under the key "position", since only the field name names
     * it.
     */
    var position: Int = 0

    /**
     * These constants are the JSON keys; changing one renames the field on the wire.
     */
    companion object {
        const val ID = "id"
        const val FULL_NAME = "full_name"
        const val WORK = "work"
        const val BIO = "bio"
        const val AVATAR = "avatar"
    }
}
