/*
 * Parses a built-in text table into a SunSchedule of SunRow entries when the object initialises,
 * and holds a replaceable current schedule that every lookup delegates to. Each table line becomes
 * one month, and its three pipe-separated groups are paired by position into rows keyed by month
 * and a day taken from days. Lookups read current anew on each call, so assigning a new schedule
 * affects only later calls.
 */
package com.obtatra.wfsender.hijri

import java.time.LocalDate
import java.time.LocalTime

/**
 * Built-in monthly sun table and the currently loaded sun schedule.
 *
 * Each table line is one month: morning times, then two groups of afternoon times,
 * one entry per day listed in [days].
 */
object SunTable {
    /**
     * Twelve lines, one per month in order; groups split on "|" and entries on single spaces, so a
     * doubled space would yield an empty entry that fails parsing.
     */
    private const val TABLE = """
        6:41 6:42 6:42 6:43 6:43 6:43 6:43 6:42 6:41 6:41 6:40 | 5:24 5:25 5:27 5:29 5:31 5:33 5:35 5:37 5:40 5:42 5:44 | 5:27 5:28 5:30 5:32 5:34 5:36 5:38 5:40 5:43 5:45 5:47
        6:39 6:38 6:37 6:35 6:33 6:31 6:29 6:27 6:25 6:22 | 5:45 5:47 5:49 5:50 5:52 5:54 5:56 5:58 5:59 6:01 | 5:48 5:50 5:52 5:53 5:55 5:57 5:59 6:01 6:02 6:04
        6:20 6:19 6:16 6:13 6:10 6:07 6:04 6:02 5:58 5:55 5:52 | 6:02 6:03 6:04 6:05 6:07 6:08 6:09 6:10 6:11 6:13 6:14 | 6:05 6:06 6:07 6:08 6:10 6:11 6:12 6:13 6:14 6:16 6:17
        5:50 5:48 5:45 5:42 5:39 5:37 5:34 5:32 5:29 5:27 5:24 | 6:15 6:16 6:17 6:18 6:20 6:21 6:22 6:23 6:25 6:26 6:27 | 6:18 6:19 6:20 6:21 6:23 6:24 6:25 6:26 6:28 6:29 6:30
        5:24 5:22 5:20 5:18 5:17 5:16 5:14 5:13 5:12 5:11 5:10 | 6:28 6:29 6:30 6:32 6:33 6:34 6:36 6:37 6:39 6:40 6:42 | 6:31 6:32 6:33 6:35 6:36 6:37 6:39 6:40 6:42 6:43 6:45
        5:10 5:10 5:10 5:10 5:10 5:10 5:11 5:11 5:11 5:13 5:14 | 6:43 6:44 6:46 6:47 6:48 6:48 6:49 6:50 6:50 6:50 6:50 | 6:46 6:46 6:47 6:49 6:50 6:51 6:51 6:52 6:53 6:53 6:53
        5:14 5:15 5:16 5:17 5:18 5:19 5:21 5:22 5:24 5:25 5:26 | 6:51 6:51 6:51 6:50 6:50 6:50 6:49 6:47 6:46 6:45 6:43 | 6:54 6:54 6:54 6:53 6:53 6:53 6:52 6:50 6:49 6:48 6:46
        5:27 5:28 5:29 5:31 5:32 5:33 5:34 5:35 5:36 5:37 5:39 | 6:42 6:41 6:39 6:37 6:35 6:32 6:30 6:27 6:25 6:22 6:19 | 6:45 6:44 6:42 6:40 6:38 6:35 6:33 6:30 6:28 6:25 6:22
        5:39 5:40 5:41 5:42 5:43 5:44 5:46 5:47 5:47 5:48 5:49 | 6:17 6:15 6:12 6:09 6:06 6:03 6:00 5:56 5:54 5:50 5:47 | 6:20 6:18 6:15 6:12 6:09 6:06 6:03 5:59 5:57 5:53 5:50
        5:49 5:50 5:51 5:53 5:54 5:56 5:57 5:58 6:00 6:01 6:03 | 5:46 5:44 5:41 5:38 5:36 5:33 5:30 5:28 5:25 5:23 5:21 | 5:49 5:47 5:44 5:41 5:39 5:36 5:33 5:31 5:28 5:26 5:24
        6:04 6:05 6:07 6:09 6:11 6:13 6:15 6:17 6:19 6:21 6:23 | 5:20 5:19 5:17 5:15 5:14 5:13 5:12 5:12 5:11 5:11 5:11 | 5:23 5:22 5:20 5:18 5:17 5:16 5:15 5:15 5:14 5:14 5:14
        6:24 6:25 6:28 6:29 6:31 6:33 6:35 6:36 6:38 6:39 6:40 | 5:11 5:11 5:11 5:12 5:13 5:14 5:15 5:17 5:18 5:20 5:22 | 5:14 5:14 5:14 5:15 5:16 5:17 5:18 5:20 5:21 5:23 5:25
    """

    /**
     * Day of month for each column position; a month line may have fewer entries (the second has
     * 10, ending at day 27) but not more, or days[index] throws.
     */
    private val days = listOf(1, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30)

    val BUILT_IN: SunSchedule = SunSchedule(
        buildList {
            TABLE.trim().lines().forEachIndexed { monthIndex, line ->
                val month = monthIndex + 1
                val fields = line.split("|").map { group -> group.trim().split(" ") }
                val sunrise = fields[0]
                val sunset = fields[1]
                val maghrib = fields[2]
                // One index picks a day plus one time from each group, so all three groups must
                // have the same length.
                require(sunrise.size == sunset.size && sunset.size == maghrib.size)
                { "month $month" }
                for (index in sunrise.indices) {
                    add(
                        SunRow(
                            month,
                            days[index],
                            time(sunrise[index], false),
                            time(sunset[index], true),
                            time(maghrib[index], true),
                        )
                    )
                }
            }
        }
    )

    /**
     * Volatile so a schedule assigned on one thread is seen by readers on others; each lookup
     * reads it once, so two successive calls may use different schedules.
     */
    @Volatile
    var current: SunSchedule = BUILT_IN

    // Table times are written on a 12-hour clock; afternoon entries are shifted by 12 hours.
    private fun time(raw: String, afternoon: Boolean): LocalTime {
        // Pads single-digit hours for ISO parsing: afternoon "5:24" becomes "05:24", then 17:24;
        // morning "6:41" stays 06:41.
        val base = LocalTime.parse(raw.padStart(5, '0'))
        return if (afternoon) base.plusHours(12) else base
    }

    /**
     * Returns the rows of whichever schedule is current, not necessarily BUILT_IN.
     */
    fun getRows(): List<SunRow> = current.rows

    fun at(date: LocalDate): SunTimes = current.at(date)

    fun maghrib(date: LocalDate): LocalTime = current.maghrib(date)

    fun nextMaghribChange(after: LocalDate): LocalDate = current.nextMaghribChange(after)
}
