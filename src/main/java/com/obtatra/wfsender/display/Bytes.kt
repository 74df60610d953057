package com.obtatra.wfsender.display

/** The big-endian unsigned 32-bit value at [offset], as the program file's offsets are stored. */
internal fun u32(bytes: ByteArray, offset: Int): Int =
    ((bytes[offset].toInt() and 0xFF) shl 24) or ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
        ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
