package com.obtatra.wfsender.display

/**
 * One character cell, in each of the planes it could be written on.
 */
class Glyph(private val pixels: BooleanArray) {

    init {
        require(pixels.size == SIZE) { "a glyph has $SIZE pixels" }
    }

    /**
     * Pixels run plane, then row, then column: (plane * 16 + row) * 7 + x, so plane 1, row 0, x 0
     * is index 112.
     */
    operator fun get(plane: Int, row: Int, x: Int): Boolean =
        pixels[(plane * ROWS + row) * WIDTH + x]

    /** The character on every plane at once, as a reader would read it. */
    fun shape(): Shape = Shape(BooleanArray(ROWS * WIDTH) { k ->
        val row = k / WIDTH
        val x = k % WIDTH
        (0 until PLANES).any { plane -> this[plane, row, x] }
    })

    /**
     * The same character on different planes is not equal; use shape() to ignore planes.
     */
    override fun equals(other: Any?): Boolean =
        other is Glyph && pixels.contentEquals(other.pixels)

    override fun hashCode(): Int = pixels.contentHashCode()

    companion object {
        const val WIDTH = 7
        const val ROWS = 16
        const val PLANES = 3
        const val SIZE = WIDTH * ROWS * PLANES
    }
}
