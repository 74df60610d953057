package com.obtatra.wfsender.waqt

import com.obtatra.wfsender.hijri.Sun
import com.obtatra.wfsender.hijri.SunTimes

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * Turns the jamaat times, the changes and the day's sun times into dated [WaqtCopy] windows.
 */
object WaqtSchedule {
    private const val SUNRISE = 6
    private const val SUNSET = 7
    /**
     * 23 * 3600 + 59 * 60 + 59, so a split first day ends at 23:59:59.
     */
    private const val WHOLE_DAY_IN_SEC = 86_399   // 23:59:59

    /** The moment a change applies: 30 minutes past its time on the day before; for every prayer
     *  after the first, a time before noon is read as PM. */
    fun applyTime(date: LocalDate, prayer: Int, time: HourMinute): LocalDateTime =
        date.atTime(if (prayer > 0 && time.hour < 12) time.hour + 12 else time.hour, time.minute)
            .minusDays(1)
            .plusMinutes(30)

    fun copies(
        times: List<HourMinute>,
        changes: List<WaqtChange>,
        now: LocalDateTime,
        trueMasjidTimes: Boolean = false,
        sun: (LocalDate) -> SunTimes = { Sun.at(it) },
    ): List<WaqtCopy> {
        require(times.size == 6) { "6 jamaat times" }
        // Copies run 30 days ahead, or else to 23:59:59 three days after the latest change date.
        val end = if (trueMasjidTimes || changes.isEmpty()) {
            now.plusDays(30)
        } else {
            changes.maxOf { it.date }.plusDays(3).atTime(23, 59, 59)
        }
        val entries = changes.sortedBy { it.applyTime() }.toMutableList()

        val start = now.minusDays(1)
        // Two days plus the whole days from start to the last change; floorDiv rounds a negative
        // span down.
        val days = if (trueMasjidTimes) {
            2 + (if (entries.isEmpty()) 0
                 else Math.floorDiv(Duration.between(start, entries.last().applyTime()).seconds, 86_400L))
        } else {
            ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate()) + 1
        }
        var sunrise: HourMinute? = null
        var sunset: HourMinute? = null
        for (d in 0 until days) {
            val day = start.plusDays(d).toLocalDate()
            val s = sun(day)
            val sr = HourMinute(s.sunrise.hour, s.sunrise.minute)
            // Sunset is kept with 12 taken off the hour, so 19:05 is stored as 7:05.
            val ss = HourMinute(s.sunset.hour - 12, s.sunset.minute)
            if (sr != sunrise) {
                entries += WaqtChange(day, SUNRISE, sr)
                sunrise = sr
            }
            if (ss != sunset) {
                entries += WaqtChange(day, SUNSET, ss)
                sunset = ss
            }
        }
        // Sun entries were appended after the sorted changes, so the list is sorted again.
        if (entries.size > 1) entries.sortBy { it.applyTime() }

        val startingPoint = if (entries.isNotEmpty())
            // Midnight two days before the first entry's date, so an entry dated the 10th gives
            // the 8th at 00:00.
            applyTime(entries.first().date, 0, HourMinute(0, 0)).toLocalDate().minusDays(1).atStartOfDay()
        else
            start

        val values = (times + HourMinute(0, 0) + HourMinute(0, 0)).toMutableList()
        val breakpoints = mutableListOf<Pair<LocalDateTime, List<HourMinute>>>()
        breakpoints += startingPoint to values.toList()
        for (change in entries) {
            values[change.prayer] = change.time
            val date = change.applyTime()
            // Entries applying at the same moment share one breakpoint unless true masjid times
            // are on.
            if (!trueMasjidTimes && breakpoints.last().first == date) {
                breakpoints[breakpoints.lastIndex] = date to values.toList()
            } else {
                breakpoints += date to values.toList()
            }
        }

        val out = mutableListOf<WaqtCopy>()
        breakpoints.forEachIndexed { i, (startTime, slot) ->
            val slotTexts = slot.map { it.text() }
            val (fromDate, fromTime) = breakDate(startTime)
            val endTimePoint = if (i + 1 < breakpoints.size) breakpoints[i + 1].first.minusSeconds(1) else end
            val (toDate, toTime) = breakDate(endTimePoint)
            // A window spanning days splits into the rest of its first day, whole middle days with
            // no time limits (from the first day when it starts at midnight), and its last day up
            // to toTime.
            if (fromDate == toDate) {
                out += WaqtCopy(fromDate, toDate, fromTime, toTime, slotTexts)
                return@forEachIndexed
            }
            if (fromTime != 0) {
                out += WaqtCopy(fromDate, fromDate, fromTime, WHOLE_DAY_IN_SEC, slotTexts)
            }
            val wholeFrom = if (fromTime != 0) fromDate.plusDays(1) else fromDate
            if (ChronoUnit.DAYS.between(wholeFrom, toDate) > 0) {
                out += WaqtCopy(wholeFrom, toDate.minusDays(1), null, null, slotTexts)
            }
            out += WaqtCopy(toDate, toDate, 0, toTime, slotTexts)
        }
        return out
    }

    /** The moment a [WaqtChange] applies. */
    internal fun WaqtChange.applyTime(): LocalDateTime = applyTime(date, prayer, time)

    private fun breakDate(time: LocalDateTime): Pair<LocalDate, Int> =
        time.toLocalDate() to time.hour * 3600 + time.minute * 60 + time.second
}
