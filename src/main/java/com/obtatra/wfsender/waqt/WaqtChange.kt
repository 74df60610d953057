/*
 * Holds a dated time for one prayer index.
 */
package com.obtatra.wfsender.waqt

import java.time.LocalDate

data class WaqtChange(val date: LocalDate, val prayer: Int, val time: HourMinute)
