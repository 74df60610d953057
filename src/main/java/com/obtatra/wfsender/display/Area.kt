package com.obtatra.wfsender.display

/**
 * One area of a display program, between [start] and [end]: a counter, a text or a divider.
 */
class Area(
    private val program: ByteArray,
    val start: Int,
    val end: Int,
) {
    /**
     * Header fields are big-endian 16-bit values at fixed offsets from the start of the area.
     */
    val x = u16(start + 4)
    val y = u16(start + 6)
    val width = u16(start + 8)
    val height = u16(start + 10)
    val type = u16(start + 34)

    /**
     * Counters are known by their byte length alone. Text is then told apart by position and
     * height, and a divider is anything else.
     */
    val isCounter = end - start == COUNTER_SIZE
    val isText = !isCounter && y in 0..1 && height in setOf(16, 19)
    val isDivider = !isCounter && !isText

    /** One plane of the bitmap. The plane is interleaved per row. */
    fun pixel(plane: Int, row: Int, column: Int): Boolean {
        if (row !in 0 until height) return false
        // Bit 7 of each byte is the leftmost column, so column 9 reads bit 6 of the second byte.
        return program[index(plane, row, column)].toInt() shr (7 - column % 8) and 1 == 1
    }

    /** The glyph at this column and row offset, in all planes. */
    fun cell(column: Int, rowOffset: Int): Glyph =
        Glyph(BooleanArray(Glyph.SIZE) { k ->
            val row = rowOffset + (k / Glyph.WIDTH) % Glyph.ROWS
            // a row outside the area is blank in every plane
            if (row !in 0 until height) false
            else pixel((k / Glyph.WIDTH) / Glyph.ROWS, row, column + k % Glyph.WIDTH)
        })

    /**
     * The column and row offset at which these glyphs are shown side by side, or null.
     * Both axes are searched.
     */
    fun find(year: List<Glyph>): Pair<Int, Int>? {
        // Offsets run three rows past each edge, so a glyph partly outside the area can still
        // match. Rows outside the area compare as blank.
        for (rowOffset in -3..(height - Glyph.ROWS + 3)) {
            for (column in 0..(stride * 8 - year.size * Glyph.WIDTH)) {
                if (year.indices.all { cell(column + it * Glyph.WIDTH, rowOffset) == year[it] }) {
                    return column to rowOffset
                }
            }
        }
        return null
    }

    /** Like [find], but compares shapes, so the planes a glyph is written on do not matter. */
    fun findShapes(year: List<Shape>): Pair<Int, Int>? {
        for (rowOffset in -3..(height - Glyph.ROWS + 3)) {
            for (column in 0..(stride * 8 - year.size * Glyph.WIDTH)) {
                // Equality comparison would fail on the planes, so this one compares merged
                // shapes.
                val shown = year.indices.all { cell(column + it * Glyph.WIDTH, rowOffset).shape() == year[it] }
                if (shown) return column to rowOffset
            }
        }
        return null
    }

    /** The planes on which any of [count] cells from this position has a pixel set. */
    fun planesAt(column: Int, rowOffset: Int, count: Int): Set<Int> {
        val glyphs = List(count) { cell(column + it * Glyph.WIDTH, rowOffset) }
        // A plane counts if any pixel of any of the cells is set on it.
        return (0 until Glyph.PLANES).filterTo(mutableSetOf()) { plane ->
            glyphs.any { glyph ->
                (0 until Glyph.ROWS).any { row -> (0 until Glyph.WIDTH).any { glyph[plane, row, it] } }
            }
        }
    }

    /** Draw a shape on the given planes, clearing the cell on the others. */
    fun writeShape(column: Int, rowOffset: Int, shape: Shape, planes: Set<Int>) {
        val pixels = BooleanArray(Glyph.SIZE)
        for (plane in planes) {
            for (row in 0 until Glyph.ROWS) {
                for (x in 0 until Glyph.WIDTH) {
                    // Planes not in the set stay false, so write clears them for this cell.
                    pixels[(plane * Glyph.ROWS + row) * Glyph.WIDTH + x] = shape[row, x]
                }
            }
        }
        write(column, rowOffset, Glyph(pixels))
    }

    /** Draw a glyph over a cell, overwriting whatever was there. */
    fun write(column: Int, rowOffset: Int, glyph: Glyph) {
        for (plane in 0 until Glyph.PLANES) {
            for (row in 0 until Glyph.ROWS) {
                val areaRow = rowOffset + row
                // Rows outside the area are skipped, so a partly visible glyph writes only its
                // visible rows.
                if (areaRow !in 0 until height) continue
                for (x in 0 until Glyph.WIDTH) {
                    val at = index(plane, areaRow, column + x)
                    val bit = 1 shl (7 - (column + x) % 8)
                    val was = program[at].toInt()
                    program[at] = (if (glyph[plane, row, x]) was or bit else was and bit.inv()).toByte()
                }
            }
        }
    }

    /**
     * Plane rows are interleaved, so row r of plane p is line r * 3 + p. With stride 8, row 2 of
     * plane 1 starts at start + 0x3E + 56.
     */
    private fun index(plane: Int, row: Int, column: Int): Int =
        start + BITMAP + (row * 3 + plane) * stride + column / 8

    /**
     * Big-endian: bytes 0x01 0x20 give 288.
     */
    private fun u16(i: Int): Int =
        (program[i].toInt() and 0xFF shl 8) or (program[i + 1].toInt() and 0xFF)

    /** Bytes per row of one plane, padded to 32 bits. */
    private val stride: Int = (width + 31) / 32 * 4

    companion object {
        const val COUNTER_SIZE = 306
        const val BITMAP = 0x3E
    }
}
