/*
 * Groups sponsors under one display name, keeping the list's order.
 */
package com.torvabex.torvabex.data.pojo

data class SponsorGroup(
        val name: String,
        val sponsors: List<Sponsor>)
