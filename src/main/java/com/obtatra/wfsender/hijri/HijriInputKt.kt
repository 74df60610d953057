@file:JvmName("HijriInputKt")

package com.obtatra.wfsender.hijri

import com.obtatra.wfsender.location.District
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The log lines for a Hijri packet. */
fun hijriLogHeader(
  month: String,
  day: Int,
  monthStart: LocalDate,
  counterStart: LocalDateTime,
  packetSize: Int,
  lowerHalf: LowerHalf,
  district: District,
): List<String> {
  // The log shows the counter start to the minute; any seconds are left out.
  val when_ = counterStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
  return listOf(
    "Display: m5, 384 × 32, progam.hds $packetSize bytes",
    "Location: ${district.name}",
    "Hijri: $month $day, month start $monthStart, counter start $when_, lower half: ${lowerHalf.logText}",
  )
}
