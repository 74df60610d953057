/*
 * Builds a thirteen-program m5 scene for one Bangla year by patching a copy of a base template.
 * Each program gets its month's first and last second as 32-bit values, and counter areas get the
 * day before the month. Text areas have the base year's digit shapes located and overwritten with
 * the new year's digits in the same ink.
 */
package com.obtatra.wfsender.bangla

import com.obtatra.wfsender.display.AreaType
import com.obtatra.wfsender.display.Glyph
import com.obtatra.wfsender.display.Programs
import com.obtatra.wfsender.display.Shape
import com.obtatra.wfsender.hijri.HijriDataException
import java.time.LocalDate
import java.time.ZoneOffset

/** Writes one chosen year's boundaries and Bangla text into the m5 base. */
object BanglaProgram {

    // The year shown in program 13 of the base.
    private const val PROGRAM_13_TEXT = 1431

    fun make(
        base: ByteArray,
        digits: Map<Char, Shape>,
        year: Int,
        baseYear: Int = 1432,
        correctProgram13: Boolean = true,
    ): ByteArray {
        // Copying leaves the caller's base untouched, so it can be reused for other years.
        val scene = base.copyOf()
        val programs = Programs.of(scene)
        if (programs.size != 13) throw HijriDataException("the Bangla base has ${programs.size} programs")
        BanglaCalendar.ranges(year).forEachIndexed { index, range ->
            val program = programs[index]
            putU32(scene, program.start + 18, range.start.wallSeconds())
            // 2025-04-14 gives 1744588800; adding 86,399 makes the span cover the whole last day.
            putU32(scene, program.start + 22, range.endInclusive.wallSeconds() + 86_399)
            program.areas.forEach { element -> when (element.type) {
                AreaType.TEXT -> {
                    if (index == 12 && !correctProgram13) return@forEach
                    // Program 13 is next year's Baishakh, so its base shows 1431 and it receives
                    // year + 1.
                    val textYear = if (index == 12) PROGRAM_13_TEXT else baseYear
                    val text = if (index == 12) year + 1 else year
                    val baseShapes = digits.shapes(textYear)
                    val origin = element.findShapes(baseShapes)
                        ?: throw HijriDataException("program ${index + 1}: the year $textYear is not in the area at ${element.start}")
                    val ink = element.planesAt(origin.first, origin.second, baseShapes.size)
                    // Each new digit is placed one glyph width further right from where the old
                    // year was found.
                    digits.shapes(text).forEachIndexed { digit, shape ->
                        element.writeShape(origin.first + digit * Glyph.WIDTH, origin.second, shape, ink)
                    }
                }
                AreaType.COUNTER -> putU32(scene, element.start + 37, range.start.minusDays(1).wallSeconds())
            } }
        }
        return scene
    }

    private fun Map<Char, Shape>.shapes(year: Int): List<Shape> =
        year.toString().map { digit -> this[digit] ?: throw HijriDataException("no shape for the digit $digit") }

    /**
     * Midnight is read as UTC, so the number follows the calendar date whatever the device's zone.
     */
    private fun LocalDate.wallSeconds(): Long = atStartOfDay().toEpochSecond(ZoneOffset.UTC)

    private fun putU32(b: ByteArray, at: Int, value: Long) {
        // Writes the low 32 bits big-endian: 0x12345678 becomes 12 34 56 78.
        for (i in 0..3) b[at + i] = (value ushr (24 - i * 8)).toByte()
    }
}
