package com.obtatra.wfsender.hijri

import com.obtatra.wfsender.location.District
import com.obtatra.wfsender.location.Districts
import java.time.LocalDate
import java.time.LocalTime

/**
 * plusMinutes wraps around midnight; a negative sunset offset moves Maghrib earlier.
 */
object Maghrib {

    /** The table's Maghrib for [date], shifted by the district's sunset offset in minutes. */
    fun at(
        date: LocalDate,
        district: District = Districts.DHAKA,
    ): LocalTime =
        SunTable.maghrib(date).plusMinutes(district.sunset.toLong())
}
