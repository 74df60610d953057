package com.obtatra.wfsender.hijri

import com.obtatra.wfsender.location.District
import com.obtatra.wfsender.location.Districts
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** When the counter starts for the month. */
object HijriStart {

  /**
   * Two evenings before [monthStart], one day before the Maghrib that begins day 1, so that the
   * counter, which shows whole days run, reads 1 on day 1. The time is the earlier of two Maghrib
   * times for [district]: that of [today] (or of [monthStart] when today is before it) and that
   * of 30 days after [monthStart].
   */
  fun counterStart(
    monthStart: LocalDate,
    today: LocalDate,
    district: District = Districts.DHAKA,
  ): LocalDateTime {
    // Before the month starts, the month start's own Maghrib is used.
    val clamped = today.coerceAtLeast(monthStart)
    val tonight = Maghrib.at(clamped, district)
    val in30Days = Maghrib.at(monthStart.plusDays(30), district)
    // Only the earlier clock time is kept; the date comes from monthStart.
    val sunset = minOf(tonight, in30Days)
    // Day 1 begins the evening before the month start; the counter starts one day earlier.
    return monthStart.minusDays(2).atTime(sunset)
  }

}
