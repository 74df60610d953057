package com.obtatra.wfsender.waqt

import com.obtatra.wfsender.display.Area
import com.obtatra.wfsender.display.Program
import com.obtatra.wfsender.display.Programs
import com.obtatra.wfsender.hijri.HijriDataException

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneOffset

/** Builds a program file holding one copy of the base waqt program per [WaqtCopy], each with its
 *  own date/time window and its time cells drawn from the digit glyphs. The header is copied from
 *  the base file, with the copy count and the copy offsets patched in. */
object WaqtProgram {

    fun make(copies: List<WaqtCopy>): ByteArray {
        // The copy count fills one header byte, so only 1 to 255 copies fit.
        if (copies.isEmpty() || copies.size > 255) throw HijriDataException("${copies.size} copies")
        val base = WaqtM5.base()
        val block = Programs.of(base)[0]
        val blockBytes = base.copyOfRange(block.start, block.end)
        val patched = copies.map { copy(blockBytes, it) }

        // The header is 27 bytes and the offsets follow it, so with 3 copies the first copy starts
        // at 27 + 4 * 3 = 39.
        val head = base.copyOfRange(0, 27)
        head[4] = copies.size.toByte()
        // Each copy's offset is a 4-byte big-endian value following the header.
        var at = head.size + 4 * copies.size
        val out = ByteArrayOutputStream()
        out.write(head)
        for (p in patched) {
            out.write(byteArrayOf((at shr 24).toByte(), (at shr 16).toByte(), (at shr 8).toByte(), at.toByte()))
            at += p.size
        }
        for (p in patched) out.write(p)
        return out.toByteArray()
    }

    private fun copy(block: ByteArray, c: WaqtCopy): ByteArray {
        val b = block.copyOf()
        // Flag 1 turns on the daily time window; the default window of 0 to 86399 covers the whole
        // day.
        b[5] = if (c.timeStart != null) 1 else 0
        put(b, 6, 3, (c.timeStart ?: 0).toLong())
        put(b, 9, 3, (c.timeEnd ?: 86399).toLong())
        b[17] = 1
        put(b, 18, 4, wall(c.dateStart))
        // Dates are epoch seconds of UTC midnight; adding 86399 reaches the last second of the end
        // date.
        put(b, 22, 4, 86399 + wall(c.dateEnd))

        val digits = WaqtM5.digits
        for (area in Program(b, 0, b.size).areas.filter { it.isWaqtTime() }) {
            c.times.forEachIndexed { row, time ->
                for ((ch, x) in CELLS) {
                    val glyph = digits[time[ch]] ?: throw HijriDataException("no cell for '${time[ch]}'")
                    area.write(x, row * ROW, glyph)
                }
            }
        }
        return b
    }

    private fun wall(d: LocalDate) = d.atStartOfDay().toEpochSecond(ZoneOffset.UTC)
    private fun put(b: ByteArray, at: Int, n: Int, v: Long) {
        // Writes the low n bytes of v big-endian; any higher bytes are dropped.
        for (i in 0 until n) b[at + i] = (v shr (8 * (n - 1 - i))).toByte()
    }
}

internal const val ROW = 16

/**
 * Waqt time areas are told apart from other areas only by their x position.
 */
private val TIME_AREAS = setOf(81, 209, 337)

/** Whether this area is one of the waqt time rectangles. */
fun Area.isWaqtTime() = x in TIME_AREAS

/** Character index within a time text mapped to the x offset of its glyph in the area. */
internal val CELLS = mapOf(0 to 20, 1 to 27, 3 to 38, 4 to 45)
