package com.obtatra.wfsender.hijri

import com.obtatra.wfsender.location.District
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.text.Regex

/** Checks the values the Hijri tool takes from the screen, and reads the date from the Material Date Picker. */
object HijriInput {

  const val YEAR_ERROR = "Enter the Hijri year, for example 1448."

  const val DATE_WARNING = "Check the date: it is far from today."

  /**
   * Anchored to exactly four ASCII digits, so a sign, spaces, other scripts' digits or "01448"
   * fail before toInt could accept them.
   */
  private val FOUR_DIGITS = Regex("""^[0-9]{4}$""")

  /** Null when [text] is not a year between 1400 and 1499. */
  fun parseYear(text: String): Int? {
    if (!FOUR_DIGITS.matches(text)) return null
    val year = text.toInt()
    return if (year in 1400..1499) year else null
  }

  /** True when [date] is more than 30 days from [today]. */
  fun dateIsFar(date: LocalDate, today: LocalDate): Boolean =
    abs(ChronoUnit.DAYS.between(today, date)) > 30

  /**
   * The date the Material Date Picker returns, taken as a day rather than a moment.
   *
   * The picker gives the day's midnight in UTC, so the day on screen is the day read
   * back. The caller's own time zone is not consulted.
   */
  fun dateFromPicker(pickerMillis: Long): LocalDate =
    Instant.ofEpochMilli(pickerMillis).atZone(ZoneOffset.UTC).toLocalDate()

  /** The value the Material Date Picker wants: midnight of that day in UTC. */
  fun toPickerMillis(date: LocalDate): Long =
    date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

  /**
   * The number of whole days the counter has run at [now], counted from [counterStart].
   *
   * Zero before the counter starts.
   */
  fun dayNumber(counterStart: LocalDateTime, now: LocalDateTime): Int {
    // Whole 86400-second spans: 23 hours 59 minutes after the start is still day 0, and 24 hours
    // is day 1.
    val days = ChronoUnit.SECONDS.between(counterStart, now) / 86400
    // A start still in the future gives a negative count, shown as zero.
    return if (days < 0) 0 else days.toInt()
  }
}

/** The log lines for a Hijri packet. */
fun hijriLogHeader(
  month: String,
  year: Int,
  monthStart: LocalDate,
  counterStart: LocalDateTime,
  packetSize: Int,
  lowerHalf: LowerHalf,
  district: District,
): List<String> {
  // The log shows the counter start to the minute; any seconds are left out.
  val startText = counterStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
  return listOf(
    "Display: m5, 384 × 32, progam.hds $packetSize bytes",
    "Location: ${district.name}",
    "Hijri: $month $year, month start $monthStart, counter start $startText, lower half: ${lowerHalf.logText}",
  )
}
