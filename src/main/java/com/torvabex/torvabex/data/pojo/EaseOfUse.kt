/*
 * Mutable ease-of-use feedback, one string per topic, each serialized under a JSON key prefixed
 * with its number from 1 to 7.
 */
package com.torvabex.torvabex.data.pojo

import com.google.gson.annotations.SerializedName

data class EaseOfUse(
    @SerializedName("1_online_registration")
    var onlineRegistration: String = "",
    @SerializedName("2_lodging_reservations")
    var lodginReservations: String = "",
    @SerializedName("3_on_site_services")
    var onSiteServices: String = "",
    @SerializedName("4_website")
    var website: String = "",
    @SerializedName("5_app_overall")
    var app: String = "",
    @SerializedName("6_lift_tickets_and_rentals")
    var liftTickets: String = "",
    @SerializedName("7_suggestions")
    var suggestions: String = ""
)
