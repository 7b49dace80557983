/*
 * Describes one sponsor: an Int logo, website URL and long-logo flag.
 */
package com.torvabex.torvabex.data.pojo

data class Sponsor(
        val logo: Int,
        val websiteURL : String,
        val hasLongLogo: Boolean = false)
