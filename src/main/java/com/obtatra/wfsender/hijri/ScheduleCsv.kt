package com.obtatra.wfsender.hijri

import java.time.LocalTime
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

/**
 * The Islamic Foundation table as a CSV file.
 */
object ScheduleCsv {

    const val HEADER = "Month,Day,Sunrise,Sunset,Maghrib"
    const val FILE_NAME = "islamic-foundation-table.csv"

    sealed interface Result {
        data class Ok(val rows: List<SunRow>) : Result
        data class Errors(val messages: List<String>) : Result
    }

    fun encode(rows: List<SunRow>): String =
        buildString {
            appendLine(HEADER)

            for (row in rows) {
                appendLine(
                    listOf(
                        monthName(row.month),
                        row.day.toString(),
                        twelve(row.sunrise),
                        twelve(row.sunset),
                        twelve(row.maghrib),
                    ).joinToString(","),
                )
            }
        }

    /**
     * Reads the table, collecting a message for every bad row. Rows come back
     * sorted by month and day.
     */
    fun decode(text: String): Result {
        val rows = mutableListOf<SunRow>()
        val errors = mutableListOf<String>()
        val seen = mutableSetOf<Pair<Int, Int>>()

        // Stripping the BOM lets the first cell parse as a month; row numbers are 1-based.
        for ((index, line) in text.removePrefix("\uFEFF").lines().withIndex()) {
            val number = index + 1
            // The delimiter is picked per line, so mixed separators still split.
            val cells = line.split(delimiterOf(line)).map { it.trim().removeSurrounding("\"").trim() }

            // Blank lines, including the one after a trailing newline, are skipped silently.
            if (cells.all(String::isEmpty)) continue

            // The first row is allowed to be a header the person typed, and
            // only the first: everything after it is data.
            if (index == 0 && month(cells[0]) == null) continue

            // Columns beyond the fifth are ignored.
            if (cells.size < 5 || cells.take(5).any(String::isEmpty)) {
                errors += "Row $number: a row needs 5 values: Month, Day, Sunrise, Sunset, Maghrib."

                continue
            }

            val monthNumber = month(cells[0])

            if (monthNumber == null) {
                errors += "Row $number: \"${cells[0]}\" is not a month."

                continue
            }

            val day = cells[1].toIntOrNull()
            val name = Month.of(monthNumber).getDisplayName(TextStyle.FULL, Locale.ENGLISH)

            // maxLength allows February 29 in every year.
            if (day == null || day !in 1..Month.of(monthNumber).maxLength()) {
                errors += "Row $number: $name has no day ${cells[1]}."

                continue
            }

            val label = "Row $number (${monthName(monthNumber)} $day)"

            val sunrise = time(cells[2], afternoon = false)
            val sunset = time(cells[3], afternoon = true)
            val maghrib = time(cells[4], afternoon = true)

            val problem =
                when {
                    sunrise == null -> "the Sunrise \"${cells[2]}\" is not a time."

                    sunrise.hour !in 4..7 ->
                        "the Sunrise \"${cells[2]}\" is not between 4:00 am and 7:59 am."

                    sunset == null -> "the Sunset \"${cells[3]}\" is not a time."

                    sunset.hour !in 17..19 ->
                        "the Sunset \"${cells[3]}\" is not between 5:00 pm and 7:59 pm."

                    maghrib == null -> "the Maghrib \"${cells[4]}\" is not a time."

                    maghrib.hour !in 17..19 ->
                        "the Maghrib \"${cells[4]}\" is not between 5:00 pm and 7:59 pm."

                    // An equal Sunset and Maghrib passes.
                    sunset.isAfter(maghrib) -> "the Sunset is after the Maghrib."

                    // Checked last, so only an otherwise valid row claims its day.
                    !seen.add(monthNumber to day) -> "this day is in the table 2 times."

                    else -> null
                }

            if (problem != null) {
                errors += "$label: $problem"

                continue
            }

            // The when returns null only once all three times are non-null.
            rows += SunRow(monthNumber, day, sunrise!!, sunset!!, maghrib!!)
        }

        // Any single error rejects the whole file; no partial table is returned.
        if (errors.isNotEmpty()) return Result.Errors(errors)

        if (rows.isEmpty()) {
            return Result.Errors(listOf("The file has no table rows."))
        }

        return Result.Ok(rows.sortedWith(compareBy(SunRow::month, SunRow::day)))
    }

    /** Days whose row differs between the two tables, counting days present in only one. */
    fun differentDays(rows: List<SunRow>, base: List<SunRow>): Int {
        val rowsByDay = rows.associateBy { it.month to it.day }
        val baseByDay = base.associateBy { it.month to it.day }

        // A day present in only one table compares a row with null, so it counts.
        return (rowsByDay.keys + baseByDay.keys).count { rowsByDay[it] != baseByDay[it] }
    }

    /** Short English month name, like "Jan". */
    fun monthName(month: Int): String =
        Month.of(month).getDisplayName(TextStyle.SHORT, Locale.ENGLISH)

    /** 12-hour time without AM/PM. */
    fun twelve(time: LocalTime): String {
        // 13:05 gives "1:05" and 0:30 gives "12:30". decode restores the half from the column.
        val hour = time.hour % 12

        return "${if (hour == 0) 12 else hour}:${time.minute.toString().padStart(2, '0')}"
    }

    /** Whichever of tab, semicolon or comma the line uses most; the first wins a tie. */
    private fun delimiterOf(line: String): Char =
        listOf('\t', ';', ',').maxBy { delimiter -> line.count { it == delimiter } }

    /** A full English name, a three-letter abbreviation, or its number in the year. */
    private fun month(text: String): Int? {
        // A number never falls through to name matching, so "13" is rejected.
        text.toIntOrNull()?.let { return it.takeIf { n -> n in 1..12 } }

        if (text.length < 3) return null

        val upper = text.uppercase()
        val match = Month.entries.firstOrNull { it.name.startsWith(upper) } ?: return null

        // "Sep" and "september" match. "Sept" does not.
        if (text.length != 3 && match.name.equals(text, ignoreCase = true).not()) return null

        return match.value
    }

    /**
     * A time that is 24-hour, 12-hour with an AM/PM, or 12-hour with no AM/PM
     * at all, in which case [afternoon] decides whether it is after noon.
     */
    private fun time(text: String, afternoon: Boolean): LocalTime? {
        val match = TIME.matchEntire(text) ?: return null
        var hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()

        if (hour > 23 || minute > 59) return null

        val marker = match.groupValues[3].lowercase().filter { it == 'a' || it == 'p' }

        when {
            marker.isNotEmpty() -> {
                if (hour !in 1..12) return null

                // 12 am becomes 0 and 12 pm stays 12.
                hour = hour % 12 + if (marker == "p") 12 else 0
            }

            // Without a marker, 6:10 gives 18:10 when afternoon. 0 and 13 to 23 stay 24-hour.
            hour in 1..12 -> hour = hour % 12 + if (afternoon) 12 else 0
        }

        return LocalTime.of(hour, minute)
    }

    /**
     * Seconds are accepted and dropped. The marker may be "am", "A.M." or "p m".
     */
    private val TIME = Regex("""^(\d{1,2})[:.](\d{2})(?::\d{2})?\s*([AaPp]\.?\s*[Mm]\.?)?$""")
}
