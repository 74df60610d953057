package com.obtatra.wfsender.hijri

import com.obtatra.wfsender.location.District
import com.obtatra.wfsender.location.Districts
import java.time.LocalDate
import java.time.LocalTime

/**
 * Sunrise and sunset on a date: the current table, shifted to the chosen district by
 * its offsets.
 */
object Sun {

  /**
   * Offsets are minutes added to the table times; LocalTime wraps past midnight without changing
   * the date.
   */
  fun at(date: LocalDate, district: District = Districts.DHAKA): SunTimes {
    val base = SunTable.at(date)
    return SunTimes(
      sunrise = base.sunrise.plusMinutes(district.sunrise.toLong()),
      sunset = base.sunset.plusMinutes(district.sunset.toLong()),
    )
  }
}
