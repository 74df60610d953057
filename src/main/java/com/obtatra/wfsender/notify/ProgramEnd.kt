package com.obtatra.wfsender.notify

import java.time.LocalDate

/**
 * What a display last showed, reduced to the latest date it explains.
 *
 * @param notified set once the approaching-end notice was posted for this program.
 */
data class ProgramEnd(
    val end: LocalDate,
    val what: String,
    val notified: Boolean = false,
)
