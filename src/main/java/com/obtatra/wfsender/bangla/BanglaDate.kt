/*
 * Holds one Bangla day: day of month, month name and year.
 */
package com.obtatra.wfsender.bangla

data class BanglaDate(val day: Int, val month: String, val year: Int)
