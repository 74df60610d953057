/*
 * Lists the twelve Hijri month names in calendar order.
 */
package com.obtatra.wfsender.hijri

/** Hijri month names, Muharram first. */
object HijriMonths {
  /**
   * Zero-based, so index 8 holds Ramadan, the ninth month.
   */
  val NAMES: List<String> = listOf(
    "Muharram", "Safar", "Rabiul Awl", "Rabiul Akhr",
    "Juma Ula", "Juma Akhir", "Rajab", "Shaban",
    "Ramadan", "Shawwal", "Zul-qaadh", "Zul-hijjah",
  )
}
