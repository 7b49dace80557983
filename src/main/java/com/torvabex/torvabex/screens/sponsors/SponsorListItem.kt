/*
 * Pairs one sponsor with its group, so each flat list row knows which header it belongs under.
 */
package com.torvabex.torvabex.screens.sponsors

import com.torvabex.torvabex.data.pojo.Sponsor
import com.torvabex.torvabex.data.pojo.SponsorGroup

internal data class SponsorListItem (
        val sponsor: Sponsor,
        val group: SponsorGroup
)
