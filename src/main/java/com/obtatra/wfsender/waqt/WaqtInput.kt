package com.obtatra.wfsender.waqt

import com.obtatra.wfsender.hijri.Maghrib
import com.obtatra.wfsender.hijri.Sun
import com.obtatra.wfsender.hijri.SunTable
import com.obtatra.wfsender.location.District
import com.obtatra.wfsender.location.Districts
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object WaqtInput {
    private const val ZUHR = 1
    private const val MAGRIB = 3
    private const val JUMUAH = 5

    /**
     * The values as they stand at [now]: the base times with every change already in effect applied, and only the
     * changes still ahead left, ordered by prayer and date.
     */
    fun merged(values: WaqtValues, now: LocalDateTime): WaqtValues {
        val times = values.times.toMutableList()
        val remaining = mutableListOf<WaqtChange>()
        // Sorting by apply time lets a later change for the same prayer overwrite an earlier one.
        // Without it, an older change applied last would leave a stale time.
        for (change in values.changes.sortedBy { WaqtSchedule.applyTime(it.date, it.prayer, it.time) }) {
            if (WaqtSchedule.applyTime(change.date, change.prayer, change.time).isAfter(now)) {
                remaining.add(change)
            } else {
                times[change.prayer] = change.time
            }
        }
        // The remaining changes are re-sorted by prayer and then date, whatever their apply times.
        return WaqtValues(times, remaining.sortedWith(compareBy({ it.prayer }, { it.date })))
    }

    /**
     * Whether all six times and every change are well formed, each prayer has at most one change per date and no two
     * times clash.
     */
    fun isValid(values: WaqtValues): Boolean {
        // Only hours 1 to 12 pass, because times are held on a 12-hour clock with no period.
        if (values.times.size != WaqtPrayers.NAMES.size || values.times.any { it == null || !valid(it) }) return false
        if (values.changes.any { it.prayer !in WaqtPrayers.NAMES.indices || !valid(it.time) }) return false
        // Two changes for the same prayer on the same date count as a duplicate, even if their
        // times are equal.
        if (values.changes.groupBy { it.prayer to it.date }.any { it.value.size > 1 }) return false
        return timeConflict(values) == null
    }

    /**
     * The first clash between two prayers' times, today or from the date of a change on, or null if there is none or
     * the times are incomplete.
     */
    fun timeConflict(values: WaqtValues): String? {
        if (values.times.size != WaqtPrayers.NAMES.size || values.times.any { it == null }) return null
        // The changes build up date by date, so each check sees every change in effect from that
        // date on.
        var worst = values.times.filterNotNull().toMutableList()
        conflict(worst)?.let { return "$it (today)." }
        for ((date, rows) in values.changes.groupBy { it.date }.toSortedMap()) {
            // Out-of-range prayer numbers are skipped here, not thrown on; isValid rejects them
            // separately.
            for (change in rows) if (change.prayer in WaqtPrayers.NAMES.indices) worst[change.prayer] = change.time
            conflict(worst)?.let { return "$it (from ${date.format(DAY_TEXT)})." }
        }
        return null
    }

    /** Zuhr and Jumu'ah are the only pair allowed to stand on the same minute. Every other pair has to differ. */
    private fun conflict(times: List<HourMinute>): String? {
        // Each pair is checked once, and the first clash in prayer order is returned.
        for (earlier in times.indices) for (later in earlier + 1 until times.size) {
            if (earlier == ZUHR && later == JUMUAH) continue
            if (clock(earlier, times[earlier]) == clock(later, times[later])) {
                return "${WaqtPrayers.NAMES[earlier]} and ${WaqtPrayers.NAMES[later]} have the same time"
            }
        }
        return null
    }

    /** Minutes after midnight, counting the times after Fajr as pm, as the program does not record the period. */
    private fun clock(prayer: Int, time: HourMinute): Int {
        // Fajr keeps its hour. For example, Asr at 3:48 becomes 15:48 (948 minutes), while Zuhr at
        // 12:37 stays 12:37 (757 minutes).
        val hour = if (prayer > 0 && time.hour < 12) time.hour + 12 else time.hour
        return hour * 60 + time.minute
    }

    /**
     * A new row for [prayer]. Its date is one day after the last change already held for that prayer, or after
     * [today] when it has none, and its time is that change's, else the base time, else 12:00. Maghrib instead takes
     * the next date its time changes and the time worked out for that date in [district].
     */
    fun nextRow(values: WaqtValues, prayer: Int, today: LocalDate, district: District = Districts.DHAKA): WaqtChange {
        val last = values.changes.filter { it.prayer == prayer }.maxByOrNull { it.date }
        val anchor = last?.date ?: today
        if (prayer == MAGRIB) {
            val date = SunTable.nextMaghribChange(anchor)
            // Maghrib comes on a 24-hour clock; the row holds the 12-hour hour.
            val maghrib = Maghrib.at(date, district)
            return WaqtChange(date, prayer, HourMinute(maghrib.hour - 12, maghrib.minute))
        }
        // The time falls back from the last change, to the base time, to 12:00.
        return WaqtChange(anchor.plusDays(1), prayer, last?.time ?: values.times[prayer] ?: HourMinute(12, 0))
    }

    /**
     * A line with the sunrise and sunset of [day], and, when the values are valid and hold changes, a line with the
     * dates the program covers.
     */
    fun summary(input: WaqtValues, now: LocalDateTime, day: LocalDate = now.toLocalDate(), district: District = Districts.DHAKA): List<String> {
        // Changes already in effect are folded in first, so the covered range starts from the
        // changes still ahead.
        val values = merged(input, now)
        val sun = Sun.at(day, district)
        val info = ("${if (day == now.toLocalDate()) "Today" else day.format(WEEKDAY_TEXT)}: " +
            "Sunrise ${sun.sunrise.hour}:%02d am, Sunset ${sun.sunset.hour - 12}:%02d pm " +
            "(Islamic Foundation, ${district.name}).").format(Locale.ROOT, sun.sunrise.minute, sun.sunset.minute)
        if (!isValid(values) || values.changes.isEmpty()) return listOf(info)
        // From the start of the first copy to the last change date.
        val times = values.times.filterNotNull()
        // This is reached only with at least one remaining change.
        val start = WaqtSchedule.copies(times, values.changes, now) { Sun.at(it, district) }.first().dateStart
        val end = values.changes.maxOf { it.date }
        return listOf(info, "The program covers ${start.format(DAY_TEXT)} to ${end.format(DAY_TEXT)}.")
    }

    private fun valid(time: HourMinute): Boolean = time.hour in 1..12 && time.minute in 0..59

    private val DAY_TEXT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)
    private val WEEKDAY_TEXT = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.US)
}

/** Header lines for the log: the display and program size, the location, and the copies and changes sent. */
fun waqtLogHeader(values: WaqtValues, copies: Int, programSize: Int, district: District): List<String> =
    listOf(
        "Display: m5, 384 × 128, progam.hds $programSize bytes",
        "Location: ${district.name}",
        "Waqt: $copies copies, ${values.changes.size} changes",
    )
