/*
 * Gson model of one plenary record, where companion constants give the snake_case JSON keys for
 * camelCase properties; id, authors and title match their keys by property name.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class Plenary (
    var id: Int,
    @SerializedName (SCHEDULED_ON)
    var scheduledOn: String,
    @SerializedName (IMAGE_URL)
    var imageUrl: String,
    var authors: List<Author>,
    @SerializedName (PLAY_BILL)
    var playBill: String,
    @SerializedName (PDF_URL)
    var pdfUrl: String,
    var title: String)
{
    /**
     * Builds an empty plenary with id -1 as the unset marker, so Gson can fill it field by field.
     */
    constructor() : this(-1, "", "", listOf(), "", "", "")

    companion object {
        const val TYPE = "plenary"
        const val PLENARY_ID = "plenary_id"
        const val SCHEDULED_ON = "scheduled_on"
        const val IMAGE_URL = "image_url"
        const val AUTHORS = "authors"
        const val PLAY_BILL = "play_bill"
        const val PDF_URL = "pdf_url"
        const val TITLE = "title"
    }
}
