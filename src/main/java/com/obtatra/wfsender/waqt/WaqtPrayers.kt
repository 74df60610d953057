package com.obtatra.wfsender.waqt

/**
 * WaqtInput uses prayer numbers 1, 3 and 5 as Zuhr, Magrib and Jumu'ah.
 */
object WaqtPrayers {
    /** The prayer names, indexed by prayer number. */
    val NAMES = listOf("Fajr", "Zuhr", "Asr", "Magrib", "Isha", "Jumu'ah")

    /** Fajr is in the morning and the rest are in the afternoon. */
    fun period(prayer: Int): String = if (prayer == 0) "am" else "pm"
}
