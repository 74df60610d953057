package com.obtatra.wfsender.waqt

import com.obtatra.wfsender.display.Glyph
import com.obtatra.wfsender.display.Programs
import com.obtatra.wfsender.hijri.HijriDataException

object WaqtM5 {
    /** The m5 screen file. */
    val screen: ByteArray by lazy { read("screen.hds") }

    /**
     * Cached once. base() hands out copies so that edits never reach these bytes or the digits
     * read from them.
     */
    private val baseFile: ByteArray by lazy { read("base.hds") }

    /** A copy of the base program. */
    fun base(): ByteArray = baseFile.copyOf()

    /** The glyph for each character of the base times, read from the base program. */
    val digits: Map<Char, Glyph> by lazy { digitsOf(baseFile) }

    /**
     * The characters expected in each row of a time area. Row n is read at offset 16 × n.
     */
    private val BASE_TEXTS = listOf(" 4:26", "12:37", " 3:48", " 5:59", " 7:01", "10:15", " 0:00", " 0:00")

    internal fun digitsOf(base: ByteArray): Map<Char, Glyph> {
        val digits = mutableMapOf<Char, Glyph>()
        val areas = Programs.of(base)[0].areas.filter { it.isWaqtTime() }
        // One time area is expected for each two prayers.
        if (areas.size != WaqtPrayers.NAMES.size / 2) throw HijriDataException("the waqt base has ${areas.size} time areas")
        for (area in areas) {
            for ((row, text) in BASE_TEXTS.withIndex()) for ((index, cell) in CELLS) {
                val glyph = area.cell(cell, ROW * row)
                // The first glyph seen for a character is kept, and every later occurrence must
                // match it.
                if (digits.getOrPut(text[index]) { glyph } != glyph) {
                    throw HijriDataException("2 different cells for '${text[index]}'")
                }
            }
        }
        // Every character must have a cell of its own.
        if (digits.values.toSet().size != digits.size) throw HijriDataException("the waqt digit cells are not distinct")
        return digits
    }

    /**
     * A missing resource throws instead of returning empty bytes.
     */
    private fun read(name: String): ByteArray = WaqtM5::class.java.getResourceAsStream("/waqt/m5/$name")
        ?.use { it.readBytes() } ?: throw HijriDataException("$name is missing")
}
