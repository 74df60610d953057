package com.obtatra.wfsender

/**
 * Outcome of a utility action: [message] is its text, [ok] whether it succeeded.
 */
data class TimeResult(
    val message: String,
    val ok: Boolean,
)
