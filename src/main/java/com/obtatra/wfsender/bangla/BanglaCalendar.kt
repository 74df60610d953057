/*
 * Maps Gregorian days onto Bangla years. ranges lays out thirteen back-to-back month spans from 14
 * April, and dateOn searches them to build a BanglaDate. currentYear picks the Bangla year that a
 * Gregorian day falls in.
 */
package com.obtatra.wfsender.bangla

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.ranges.ClosedRange

/** The Bangla solar calendar; 1 Baishakh falls on 14 April. */
object BanglaCalendar {

    /**
     * Indexed like the thirteen ranges; the trailing Baishakh is the first month of the following
     * year.
     */
    val MONTHS = listOf(
        "Baishakh", "Joishtha", "Asharh", "Shrabon", "Bhadro", "Ashshin",
        "Kartik", "Augrohayon", "Poush", "Magh", "Falgun", "Choitro", "Baishakh",
    )

    /** The start and end of each Bangla month in a Bangla year. */
    fun ranges(year: Int): List<ClosedRange<LocalDate>> {
        // Bangla year plus 593 gives the Gregorian year of its 1 Baishakh, so 1432 starts on
        // 2025-04-14.
        val start = LocalDate.of(year + 593, 4, 14)
        val end = start.plusYears(1)
        var cursor = start
        // Months 1–6 and the thirteenth run 31 days, 7–10 run 30, and Choitro is the last 30 days
        // before the next 14 April. Falgun gets what is left: for 1432 that is 14 Feb to 14 Mar
        // 2026, 29 days, or 30 when February has 29.
        return (1..13).map { ordinal ->
            val from = when (ordinal) {
                1 -> start.also { cursor = start.plusDays(30) }
                2, in 3..6, 13 -> cursor.plusDays(1).also { cursor = it.plusDays(30) }
                7, in 8..10 -> cursor.plusDays(1).also { cursor = it.plusDays(29) }
                11 -> cursor.plusDays(1).also { cursor = end.minusDays(31) }
                else -> end.minusDays(30).also { cursor = end.minusDays(1) }
            }
            from..cursor
        }
    }

    fun currentYear(today: LocalDate): Int {
        val newYear = LocalDate.of(today.year, 4, 14)
        // On 1 March 2026 the new year has not come, so 2026 − 594 = 1432.
        return if (today < newYear) today.year - 594 else today.year - 593
    }

    fun dateOn(year: Int, day: LocalDate): BanglaDate? {
        val allRanges = ranges(year)
        val index = allRanges.indexOfFirst { day in it }
        if (index < 0) return null
        return BanglaDate(
            day = ChronoUnit.DAYS.between(allRanges[index].start, day).toInt() + 1,
            month = MONTHS[index],
            year = if (index == 12) year + 1 else year,
        )
    }
}
