/*
 * Groups a date range, optional start and end integers, and strings.
 */
package com.obtatra.wfsender.waqt

import java.time.LocalDate

data class WaqtCopy(
    val dateStart: LocalDate,
    val dateEnd: LocalDate,
    val timeStart: Int?,
    val timeEnd: Int?,
    val times: List<String>,
)
