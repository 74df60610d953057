package com.obtatra.wfsender.hijri

import com.obtatra.wfsender.display.Areas
import com.obtatra.wfsender.display.Glyph
import java.util.Locale

/**
 * The twelve month images and the glyphs for the digits the year is written in, read from the
 * app's resources.
 */
object HijriM5 {

  /** One image per month, Muharram first. */
  private val bases: List<ByteArray> by lazy { (1..12).map { read(baseName(it)) } }

  /** The same twelve months, with the temperature in the lower half. */
  private val temperatureBases: List<ByteArray> by lazy { (1..12).map { read("t%02d.hds".format(Locale.ROOT, it)) } }

  /** The screen.hds image. */
  val screen: ByteArray by lazy { read("screen.hds") }

  /**
   * The glyphs for every digit the year can be written in, keyed by digit.
   *
   * They are taken from the year in the first text area of each image; a digit drawn two
   * different ways is an error. [HijriProgram] writes with these.
   */
  val digits: Map<Char, Glyph> by lazy {
    // The first glyph seen for a digit is kept; later images may only confirm it.
    val found = mutableMapOf<Char, Glyph>()
    // Each image is paired with the year it shows. Between them the years hold all ten digits:
    // 1448 gives 1, 4, 8; 1449 adds 9; 1450 adds 5, 0; 1462 adds 6, 2; 1473 adds 7, 3.
    listOf("m01.hds" to "1448", "y1449.hds" to "1449", "y1450.hds" to "1450",
      "y1462.hds" to "1462", "y1473.hds" to "1473")
      .forEach { (name, year) ->
        val area = Areas.of(read(name)).firstOrNull { it.isText }
          ?: throw HijriDataException("no text area in $name")
        // The digit's position indexes YEAR_COLUMNS, so each year string must be four characters.
        year.forEachIndexed { digitPosition, digit ->
          val glyph = area.cell(YEAR_COLUMNS[digitPosition], 0)
          // putIfAbsent returns the earlier glyph, or null the first time; an equal glyph from
          // another image passes.
          found.putIfAbsent(digit, glyph).also {
            if (it != null && it != glyph) {
              throw HijriDataException("2 different glyphs for the digit $digit")
            }
          }
        }
      }
    found
  }

  /** A copy of the image for [month], 1 to 12, with the given lower half. */
  fun base(month: Int, lowerHalf: LowerHalf = LowerHalf.LINE): ByteArray {
    // A month out of range fails here with its value, not as an index error below.
    require(month in 1..12) { "month $month" }
    val source = if (lowerHalf == LowerHalf.TEMPERATURE) temperatureBases else bases
    // A copy, so writing into it never changes the cached image.
    return source[month - 1].copyOf()
  }

  /** The resource name of the image for [month], Muharram being 1. */
  internal fun baseName(month: Int): String = "m%02d.hds".format(Locale.ROOT, month)

  /**
   * Absolute resource path; a missing file raises HijriDataException, and the stream is closed
   * after reading.
   */
  private fun read(name: String): ByteArray =
    HijriM5::class.java.getResourceAsStream("/hijri/m5/$name")?.use { it.readBytes() }
      ?: throw HijriDataException("$name is missing")

  /** The columns of the year's four digits in the text area. */
  private val YEAR_COLUMNS = listOf(91, 98, 105, 112)
}
