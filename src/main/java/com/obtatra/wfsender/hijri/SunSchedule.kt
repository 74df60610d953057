package com.obtatra.wfsender.hijri

import java.time.LocalDate
import java.time.LocalTime
import java.time.Year

/**
 * A table for the whole year by month and day. A Feb 29 row is skipped in non-leap
 * years when walking dates.
 */
class SunSchedule(rows: List<SunRow>) {

  /**
   * Sorted by month then day, which row() and nextMaghribChange rely on; an empty table throws.
   */
  val rows: List<SunRow> = rows.sortedWith(compareBy({ it.month }, { it.day })).also {
    require(it.isNotEmpty()) { "a table needs 1 row" }
  }

  fun at(date: LocalDate): SunTimes {
    val row = row(date)
    return SunTimes(row.sunrise, row.sunset)
  }

  fun maghrib(date: LocalDate): LocalTime = row(date).maghrib

  /**
   * The next row date after [after] on which Maghrib differs from its time on [after],
   * looking through this year and the next; the day after [after] when there is none.
   */
  fun nextMaghribChange(after: LocalDate): LocalDate {
    val current = maghrib(after)
    // Two years let a change after New Year be found: after Dec 31, a Jan 5 row gives next year's
    // Jan 5.
    return (after.year..after.year + 1)
      .asSequence()
      .flatMap { year -> rows.asSequence().mapNotNull { it.dateOrNull(year) } }
      .firstOrNull { it.isAfter(after) && maghrib(it) != current }
      ?: after.plusDays(1)
  }

  /** The latest row on or before the date's month and day; earlier dates take the last row. */
  private fun row(date: LocalDate): SunRow =
    rows.lastOrNull { it.month < date.monthValue || (it.month == date.monthValue && it.day <= date.dayOfMonth) }
      ?: rows.last()

  /**
   * LocalDate.of throws for Feb 29 in a non-leap year, so that row is skipped.
   */
  private fun SunRow.dateOrNull(year: Int): LocalDate? =
    if (month == 2 && day == 29 && !Year.isLeap(year.toLong())) null
    else LocalDate.of(year, month, day)

  override fun equals(other: Any?): Boolean = other is SunSchedule && other.rows == rows

  override fun hashCode(): Int = rows.hashCode()
}
