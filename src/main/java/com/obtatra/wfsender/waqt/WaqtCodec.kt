/*
 * Converts WaqtValues to and from one text string: encode writes the six default times, a ';',
 * then each change as date|prayer|hour:minute, with changes joined by ';'. decode reverses this
 * and returns null on any malformed field instead of throwing; time parses both the defaults and
 * the change times.
 */
package com.obtatra.wfsender.waqt

import java.time.LocalDate
import java.time.format.DateTimeParseException

/** Compact text encoding: six comma-separated default times, then ";"-separated "date|prayer|h:m" changes. */
object WaqtCodec {

    fun encode(values: WaqtValues): String {
        val defaults = values.times.joinToString(",") {
            it?.let { t -> "${t.hour}:${t.minute}" } ?: "-"
        }
        val changes = values.changes.joinToString(";") { "${it.date}|${it.prayer}|${it.time.hour}:${it.time.minute}" }
        // With no changes the text ends in ';', e.g. "5:3,-,-,-,-,-;", and decode skips that empty
        // field. Minutes are not zero-padded.
        return "$defaults;$changes"
    }

    fun decode(text: String?): WaqtValues? {
        if (text == null) return null
        val parts = text.split(";")
        val rawTimes = parts[0].split(",")
        // split never returns an empty list, so parts[0] exists; an empty text gives a single
        // field and fails this check.
        if (rawTimes.size != 6) return null

        val times = rawTimes.map { raw ->
            if (raw == "-") null else time(raw) ?: return null
        }

        var changes = emptyList<WaqtChange>()
        for (field in parts.drop(1).filter { it.isNotEmpty() }) {
            val triple = field.split("|")
            if (triple.size != 3) return null
            val date = try {
                LocalDate.parse(triple[0])
            } catch (_: DateTimeParseException) {
                return null
            }
            val prayer = triple[1].toIntOrNull() ?: return null
            if (prayer !in 0..5) return null
            val clock = time(triple[2]) ?: return null
            changes = changes + WaqtChange(date, prayer, clock)
        }

        return WaqtValues(times, changes)
    }

    internal fun time(text: String): HourMinute? {
        val clock = text.split(":")
        if (clock.size != 2) return null
        val hour = clock[0].toIntOrNull() ?: return null
        val minute = clock[1].toIntOrNull() ?: return null
        // Hours must be in 1..12, so "0:30" or "13:00" returns null.
        return if (hour in 1..12 && minute in 0..59) HourMinute(hour, minute) else null
    }
}
