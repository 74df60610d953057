package com.obtatra.wfsender.bangla

import java.time.LocalDate

/** The first two lines of the log for the Bangla calendar. */
fun banglaLogHeader(year: Int, programSize: Int): List<String> {
    val ranges = BanglaCalendar.ranges(year)
    return listOf(
        "Display: m5, 384 × 32, progam.hds $programSize bytes",
        "Bangla: year $year, ${ranges.first().start} to ${ranges.last().endInclusive}",
    )
}

/** The current Bangla date and a warning when the text does not match today. */
fun banglaSummary(year: Int, today: LocalDate): BanglaSummary {
    val date = BanglaCalendar.dateOn(year, today)
    // Also warns when today falls in that thirteenth range, because the year there is `year + 1`.
    val warning = if (date == null || date.year != year) {
        BanglaText.yearWarning(BanglaCalendar.currentYear(today))
    } else {
        null
    }
    return BanglaSummary(date, warning)
}
