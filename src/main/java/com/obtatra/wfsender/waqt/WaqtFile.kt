package com.obtatra.wfsender.waqt

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Reads and writes exported .waqt files: the permanent schedule and the dated changes.
 */
object WaqtFile {
    const val EXTENSION = "waqt"

    private const val FORMAT = "masjid-clock-waqt"

    private const val VERSION = 1

    /** The fixed prayers every .waqt file carries, in order. */
    private val KEYS = listOf("fajr", "zuhr", "asr", "magrib", "isha", "jumuah")

    /** Export names default to the minute they were saved, e.g. 20260522-0956.waqt. */
    private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.ROOT)

    fun encode(v: WaqtValues): String = buildString {
        appendLine("{")
        appendLine("  \"format\": \"$FORMAT\",")
        appendLine("  \"version\": $VERSION,")
        appendLine("  \"times\": {")
        // times is read by KEYS index, so it must hold at least KEYS.size entries in KEYS order.
        append(KEYS.indices.joinToString(",\n") { i ->
            val value = v.times[i]?.let { quote(it.fileText()) } ?: "null"
            "    \"${KEYS[i]}\": $value"
        })
        appendLine()
        appendLine("  },")
        append("  \"changes\": ")
        if (v.changes.isEmpty()) {
            append("[]")
        } else {
            append(v.changes.joinToString(",\n", "[\n", "\n  ]") {
                "    { \"date\": \"${it.date}\", \"prayer\": \"${KEYS[it.prayer]}\", \"time\": \"${it.time.fileText()}\" }"
            })
        }
        appendLine()
        appendLine("}")
    }

    fun decode(text: String): WaqtValues? {
        val root = Json.parse(text) as? Map<*, *> ?: return null
        // Parsed numbers are compared as Long, so a version of any other number type is rejected.
        if (root["format"] != FORMAT || root["version"] != VERSION.toLong()) return null

        val timesObject = root["times"] as? Map<*, *> ?: return null
        val times = ArrayList<HourMinute?>(KEYS.size)
        for (key in KEYS) {
            // A missing key rejects the file, while an explicit null is kept as an unset time.
            if (!timesObject.containsKey(key)) return null
            times += when (val value = timesObject[key]) {
                null -> null
                is String -> WaqtCodec.time(value) ?: return null
                else -> return null
            }
        }

        val changeArray = root["changes"] as? List<*> ?: return null
        val changes = ArrayList<WaqtChange>(changeArray.size)
        for (entry in changeArray) {
            val change = entry as? Map<*, *> ?: return null
            val date = try {
                LocalDate.parse(change["date"] as? String ?: return null)
            } catch (e: DateTimeParseException) {
                return null
            }
            // indexOf returns -1 for a null, non-string or unknown prayer name, so such changes
            // reject the file.
            val prayer = KEYS.indexOf(change["prayer"] as? String)
            if (prayer < 0) return null
            val time = WaqtCodec.time(change["time"] as? String ?: return null) ?: return null
            changes += WaqtChange(date, prayer, time)
        }
        return WaqtValues(times, changes)
    }

    /** Names an export after the minute it was made. */
    fun fileName(at: LocalDateTime): String = "${at.format(STAMP)}.$EXTENSION"

    /** Whether a file is a .waqt export, by its name or by its first non-blank byte being '{'. */
    fun looksLike(name: String?, head: ByteArray): Boolean {
        if (name?.endsWith(".$EXTENSION", ignoreCase = true) == true) return true
        // Each byte becomes one char, so a leading byte-order mark is not skipped and fails this
        // check.
        return head.map { it.toInt().toChar() }
            .firstOrNull { !it.isWhitespace() } == '{'
    }

    /**
     * Hours are not padded, e.g. 5:07 or 13:30; named apart from the member HourMinute.text(),
     * which pads them and would win over an extension of the same name.
     */
    private fun HourMinute.fileText(): String = "$hour:${"%02d".format(minute)}"

    private fun quote(value: String): String = buildString {
        append('"')
        for (char in value) {
            when {
                char == '"' -> append("\\\"")
                char == '\\' -> append("\\\\")
                char.code < 0x20 -> append("\\u%04x".format(char.code))
                else -> append(char)
            }
        }
        append('"')
    }
}
