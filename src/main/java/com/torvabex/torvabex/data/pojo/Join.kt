/*
 * Holds thirteen yes/no flags, one per area, which Gson converts to and from JSON.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

/**
 * Each JSON key starts with a number from 1 to 13 and an underscore, so the keys differ from the
 * property names. Editing a SerializedName string changes which JSON key is written or read.
 */
data class Join (
    @SerializedName("1_technical_program")
    var technicalProgram:Boolean,
    @SerializedName("2_paper_review")
    var paperReview:Boolean,
    @SerializedName("3_publications")
    var publications:Boolean,
    @SerializedName("4_website")
    var website:Boolean,
    @SerializedName("5_database_management")
    var databaseManagement:Boolean,
    @SerializedName("6_onsite_operations")
    var onSiteOperations:Boolean,
    @SerializedName("7_registration")
    var registration:Boolean,
    @SerializedName("8_exhibitors_patrons")
    var exhibitorsPatrons:Boolean,
    @SerializedName("9_electronic_presentation")
    var electronicPresentation:Boolean,
    @SerializedName("10_photography_video")
    var photographyVideo:Boolean,
    @SerializedName("11_social_networking")
    var socialNetworking:Boolean,
    @SerializedName("12_junior")
    var junior:Boolean,
    @SerializedName("13_finance")
    var finance:Boolean
) {
    /**
     * The no-argument constructor sets all thirteen flags to false. Its arguments are positional
     * and follow the declaration order, from technicalProgram to finance.
     */
    constructor():this(
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false
    )
}
