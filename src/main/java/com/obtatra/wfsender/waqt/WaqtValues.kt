package com.obtatra.wfsender.waqt

/** The six jamaat times in prayer order, plus the changes to them. */
data class WaqtValues(
    val times: List<HourMinute?>,
    val changes: List<WaqtChange>,
)
