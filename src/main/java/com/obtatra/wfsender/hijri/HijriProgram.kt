package com.obtatra.wfsender.hijri

import com.obtatra.wfsender.display.Areas
import com.obtatra.wfsender.display.Glyph
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Writes the year, the counter start and the divider setting into a copy of a month image.
 *
 * The counter start is written as four big-endian bytes of UTC epoch seconds at offset 37 of
 * each counter area.
 */
object HijriProgram {

  /**
   * Columns between digits, the same spacing as YEAR_COLUMNS in HijriM5 (91, 98, 105, 112).
   */
  const val STEP = 7

  /**
   * The image for [year] in [base], a month image from [HijriM5.base].
   *
   * @param baseYear the Hijri year found in each text area, 1448 when it isn't given
   * @param counterStart when the counter starts
   * @param showDivider false blanks each divider area from offset 62 to its end
   */
  fun make(
    base: ByteArray,
    digits: Map<Char, Glyph>,
    year: Int,
    counterStart: LocalDateTime,
    baseYear: Int = 1448,
    showDivider: Boolean = true,
  ): ByteArray {
    // Copied again, so the caller's array is unchanged whatever it came from.
    val screen = base.copyOf()
    // Every digit is looked up before any byte is written.
    val yearGlyphs = year.toString().map {
      digits[it] ?: throw HijriDataException("no glyph for the digit $it")
    }
    val baseYearGlyphs = baseYear.toString().map {
      digits[it] ?: throw HijriDataException("no glyph for the digit $it")
    }
    // Each text area holds the base year; the year is written from where it starts.
    for (text in Areas.of(screen).filter { it.isText }) {
      // first is the column of the year's first digit and row its row; one text area without the
      // year stops the whole image.
      val (first, row) = text.find(baseYearGlyphs)
        ?: throw HijriDataException("the year $baseYear is not in the text area at ${text.start}")
      yearGlyphs.forEachIndexed { number, glyph -> text.write(first + number * STEP, row, glyph) }
    }
    // The local time is read as UTC, so no zone shift applies: midnight on the second day of 1970
    // gives 86400.
    val count = counterStart.toEpochSecond(ZoneOffset.UTC)
    for (area in Areas.of(screen).filter { it.isCounter }) {
      for (byte in 0..3) {
        // Byte 0 takes bits 24 to 31, byte 3 bits 0 to 7; 86400 is written 00 01 51 80.
        screen[area.start + 37 + byte] = (count shr (24 - byte * 8)).toByte()
      }
    }
    if (!showDivider) {
      for (divider in Areas.of(screen).filter { it.isDivider }) {
        // fill stops before divider.end.
        screen.fill(0, divider.start + 62, divider.end)
      }
    }
    return screen
  }
}
