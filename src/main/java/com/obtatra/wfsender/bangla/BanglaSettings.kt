/*
 * Keeps the edited Bangla year as text under one key, through the given read and write functions.
 * When nothing saved parses as a year, it falls back to today's Bangla year.
 */
package com.obtatra.wfsender.bangla

import com.obtatra.wfsender.hijri.HijriInput
import java.time.LocalDate

/** Persists the Bangla year being edited. */
class BanglaSettings(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
) {
    fun load(today: LocalDate): String {
        val saved = read(YEAR)
        if (saved != null && HijriInput.parseYear(saved) != null) return saved
        return BanglaCalendar.currentYear(today).toString()
    }

    fun saveYear(year: Int) {
        write(YEAR, year.toString())
    }

    private companion object {
        const val YEAR = "year"
    }
}
