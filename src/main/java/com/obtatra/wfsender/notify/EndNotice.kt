/*
 * Builds ProgramEnd records from what each display was sent, decides when an end is due for a
 * notice, and words that notice. bangla, hijri and waqt produce the ends that are stored
 * beforehand. EndCheck walks TABS and calls isDue and then notice for each stored end.
 */
package com.obtatra.wfsender.notify

import com.obtatra.wfsender.bangla.BanglaCalendar
import com.obtatra.wfsender.display.DisplayTab
import com.obtatra.wfsender.waqt.WaqtCopy
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object EndNotice {
    /**
     * notice has its own wording for BANGLA and HIJRI, and its else branch covers WAQT.
     */
    val TABS: List<DisplayTab> = listOf(DisplayTab.BANGLA, DisplayTab.HIJRI, DisplayTab.WAQT)

    private val DAY_TEXT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    fun bangla(year: Int): ProgramEnd {
        // Throws if ranges returns an empty list.
        val last = BanglaCalendar.ranges(year).last().endInclusive
        return ProgramEnd(end = last, what = "Bangla year $year")
    }

    /** The counter starts two evenings before the month's first day, so day 30 is 31 days later. */
    fun hijri(month: String, year: Int, counterStart: LocalDateTime): ProgramEnd =
        ProgramEnd(
            end = counterStart.toLocalDate().plusDays(31),
            what = "$month $year",
        )

    /**
     * maxOf throws on an empty list, so at least one copy is needed.
     */
    fun waqt(copies: List<WaqtCopy>): ProgramEnd =
        ProgramEnd(end = copies.maxOf { it.dateEnd }, what = "Waqt times")

    /**
     * Example: end 10 Jun with days 2 is due from 8 Jun onward, still true after the end until
     * notified; days 0 turns the notice off.
     */
    fun isDue(end: ProgramEnd, days: Int, today: LocalDate): Boolean =
        days > 0 && !end.notified && !today.isBefore(end.end.minusDays(days.toLong()))

    fun notice(tab: DisplayTab, end: ProgramEnd, today: LocalDate): Notice {
        // On the end day itself over is false, so the wording still says "ends".
        val over = today.isAfter(end.end)
        val day = end.end.format(DAY_TEXT)
        return when (tab) {
            DisplayTab.BANGLA -> Notice(
                title = if (over) "The Bangla program has ended" else "The Bangla program ends soon",
                text = "${end.what} ${if (over) "ended" else "ends"} on $day. Send the next year.",
            )
            DisplayTab.HIJRI -> Notice(
                title = if (over) "The Hijri month has ended" else "The Hijri month ends soon",
                text = "${end.what} ${if (over) "reached" else "reaches"} day 30 on $day. Send the next month.",
            )
            else -> Notice(
                title = if (over) "The ${tab.label} program has ended"
                    else "The ${tab.label} program ends soon",
                text = "The ${end.what} ${if (over) "ended" else "end"} on $day. " +
                    "Send the times again.",
            )
        }
    }
}
