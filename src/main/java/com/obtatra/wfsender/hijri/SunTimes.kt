package com.obtatra.wfsender.hijri

import java.time.LocalTime

/** Sunrise and sunset times for a date. */
data class SunTimes(val sunrise: LocalTime, val sunset: LocalTime)
