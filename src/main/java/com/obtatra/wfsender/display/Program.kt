package com.obtatra.wfsender.display

/**
 * One program within a bundle, spanning the file's bytes from start until end.
 */
class Program(val file: ByteArray, val start: Int, val end: Int) {

    val areas: List<Area> by lazy {
        // The area count is one unsigned byte (0-255) at start+4. Area offsets are 4-byte values
        // from start+52, relative to the program start.
        val count = file[start + 4].toInt() and 0xFF
        val offsets =
            List(count) { start + u32(file, start + 52 + it * 4) }
        offsets.mapIndexed { i, offset ->
            val areaEnd = if (i + 1 < count) offsets[i + 1] else end
            Area(file, offset, areaEnd)
        }
    }
}
