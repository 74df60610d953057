/*
 * Bundles a month's start date, an optional month number, the year text and a lower-half choice.
 */
package com.obtatra.wfsender.hijri

import java.time.LocalDate

data class HijriValues(
    val monthStart: LocalDate,

    val month: Int?,

    val yearText: String,

    val lowerHalf: LowerHalf = LowerHalf.LINE,
)
