package com.obtatra.wfsender.notify

import com.obtatra.wfsender.display.DisplayTab
import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * The last program each display showed, kept so expiry can be noticed without
 * opening the app. Stored as one line per tab: `date<TAB>label<TAB>notified`.
 */
class ProgramEnds(
    private val read: (key: String) -> String?,
    private val write: (key: String, value: String) -> Unit,
) {
    fun get(tab: DisplayTab): ProgramEnd? {
        val line = read(key(tab)) ?: return null
        val parts = line.split('\t')
        // A tab character inside what splits the line into more parts, and the entry then reads as
        // absent.
        if (parts.size != 3) return null
        val end = try {
            LocalDate.parse(parts[0])
        } catch (e: DateTimeParseException) {
            return null
        }
        // Any notified text other than "true" reads as false.
        return ProgramEnd(end, parts[1], parts[2] == "true")
    }

    fun save(tab: DisplayTab, end: ProgramEnd) {
        write(key(tab), "${end.end}\t${end.what}\t${end.notified}")
    }

    fun markNotified(tab: DisplayTab) {
        // With nothing stored, or a stored line that does not read, nothing is marked.
        val existing = get(tab) ?: return
        save(tab, existing.copy(notified = true))
    }

    private fun key(tab: DisplayTab) = "end.${tab.name}"
}
