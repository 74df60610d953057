package com.obtatra.wfsender.hijri

import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * What the Hijri tool stores between restarts: the month start, the month, the year and the
 * lower half.
 *
 * @param read the value stored under a key, or null when none is stored.
 * @param write stores [value] under [key].
 */
class HijriSettings(
  private val read: (key: String) -> String?,
  private val write: (key: String, value: String) -> Unit,
) {

  /** What was stored when the tool last ran, with [today] standing in for a missing date. */
  fun load(today: LocalDate): HijriValues {
    // A stored date that doesn't parse falls back to today, as a missing one does.
    val monthStart = read(DATE)?.let {
      try {
        LocalDate.parse(it)
      } catch (e: DateTimeParseException) {
        null
      }
    } ?: today
    // A month that isn't a number from 1 to 12 becomes null.
    val month = read(MONTH)?.toIntOrNull()?.takeIf { it in 1..12 }
    // A year parseYear rejects becomes empty.
    val year = read(YEAR)?.takeIf { HijriInput.parseYear(it) != null }.orEmpty()
    // An unknown or missing name falls back to the older key: "false" gives NOTHING, anything else
    // LINE.
    val bottom = LowerHalf.entries.find { it.name == read(LOWER_HALF) }
      ?: if (read(DIVIDER) == "false") LowerHalf.NOTHING else LowerHalf.LINE
    return HijriValues(monthStart, month, year, bottom)
  }

  fun saveDate(date: LocalDate) = write(DATE, date.toString())
  fun saveMonth(month: Int) = write(MONTH, month.toString())
  fun saveYear(year: Int) = write(YEAR, year.toString())
  fun saveLowerHalf(lower: LowerHalf) = write(LOWER_HALF, lower.name)

  /**
   * These are the stored key names; renaming one loses what is stored under it.
   */
  private companion object {
    const val DATE = "monthStart"
    const val MONTH = "month"
    const val YEAR = "year"
    const val LOWER_HALF = "lowerHalf"

    /** Older key, read only when no lower half is stored. */
    const val DIVIDER = "showDivider"
  }
}
