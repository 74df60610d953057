package com.obtatra.wfsender.hijri

import java.time.LocalTime

/** One row of the table: a month and day with its sunrise, sunset and Maghrib. */
data class SunRow(
  val month: Int,
  val day: Int,
  val sunrise: LocalTime,
  val sunset: LocalTime,
  val maghrib: LocalTime,
)
