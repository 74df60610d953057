package com.obtatra.wfsender.display

/**
 * A shape bitmap: 112 pixels in rows of 7 columns.
 */
class Shape(private val pixels: BooleanArray) {
    init {
        require(pixels.size == Glyph.ROWS * Glyph.WIDTH) { "a shape has 112 pixels" }
    }

    /**
     * Pixels are row-major: rows 0-15, columns 0-6. For example, (2, 3) is index 17.
     */
    operator fun get(row: Int, column: Int): Boolean = pixels[row * Glyph.WIDTH + column]

    // Equality by pixel content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is Shape && pixels.contentEquals(other.pixels)

    /**
     * The hash follows content, so equal shapes work as map keys.
     */
    override fun hashCode(): Int = pixels.contentHashCode()
}
