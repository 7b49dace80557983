/*
 * Pairs a mutable Int status code with a message string.
 */
package com.torvabex.torvabex.data.pojo

data class Status(
        var status: Int,
        var message: String
)
