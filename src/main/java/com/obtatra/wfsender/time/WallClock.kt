package com.obtatra.wfsender.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Wall-clock time for the displays: UTC shifted by the current default-zone
 * offset (which already includes DST at "now"), then formatted as UTC.
 */
object WallClock {
    /** Wall-clock time expressed as seconds past epoch — format it as UTC to read it. */
    fun wallSeconds(utcMillis: Long, offsetMillis: Int): Long =
        (utcMillis + offsetMillis) / 1000

    /**
     * The offset is read at this instant, so DST applies as it stands now, not at other times.
     */
    fun now(): Long {
        val now = System.currentTimeMillis()
        return wallSeconds(now, TimeZone.getDefault().getOffset(now))
    }

    fun time(wallSeconds: Long): String = format("h:mm", wallSeconds)
    fun date(wallSeconds: Long): String = format("yyyy-MM-dd", wallSeconds)
    fun day(wallSeconds: Long): String = format("EEE d MMM yyyy", wallSeconds)

    private fun format(pattern: String, wallSeconds: Long): String =
        SimpleDateFormat(pattern, Locale.US).apply {
            // The seconds already carry the local offset, so a UTC formatter prints them
            // unchanged; a local zone would add the offset twice.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(wallSeconds * 1000))
}
