package com.obtatra.wfsender.display

/** The programs inside a program bundle, in file order. */
object Programs {
    fun of(file: ByteArray): List<Program> {
        // The count is one unsigned byte at 4. Offsets from byte 27 are absolute, and the last
        // program runs to the end of the file.
        val count = file[4].toInt() and 0xFF
        val offsets = List(count) { u32(file, 27 + it * 4) }
        return offsets.mapIndexed { i, offset ->
            Program(file, offset, if (i + 1 < count) offsets[i + 1] else file.size)
        }
    }
}
