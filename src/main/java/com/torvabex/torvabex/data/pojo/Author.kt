/*
 * Author name and affiliation as a JSON model; affiliation has no annotation, so its JSON key is
 * its property name.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Author(
    @SerializedName("first_name")
    val firstName: String = "",
    @SerializedName("last_name")
    val lastName: String = "",
    val affiliation: String = ""
) {
    companion object {
        const val FIRST_NAME = "first_name"
        const val LAST_NAME = "last_name"
    }
}
