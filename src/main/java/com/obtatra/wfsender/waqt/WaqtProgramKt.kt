@file:JvmName("WaqtProgramKt")

package com.obtatra.wfsender.waqt

import com.obtatra.wfsender.display.Area

internal const val ROW = 16

/**
 * Waqt time areas are told apart from other areas only by their x position.
 */
private val TIME_AREAS = setOf(81, 209, 337)

/** Whether this area is one of the waqt time rectangles. */
fun Area.isWaqtTime() = x in TIME_AREAS

/** Character index within a time text mapped to the x offset of its glyph in the area. */
internal val CELLS = mapOf(0 to 20, 1 to 27, 3 to 38, 4 to 45)
