/*
 * Holds one favorite record that Gson maps between snake_case JSON keys and camelCase properties.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Favorite (
    var id: Int,

    @SerializedName("created_at")
    var createdAt: String,

    @SerializedName("presentation_id")
    var presentationId: Int,

    @SerializedName("presentation_type")
    var presentationType: String,

    @SerializedName("updated_at")
    var updatedAt: String,

    @SerializedName("user_id")
    var userId: Int
) {
    /**
     * The no-argument constructor fills ids with -1 and text fields with empty strings.
     */
    constructor(): this(-1, "", -1, "", "", -1)
}
