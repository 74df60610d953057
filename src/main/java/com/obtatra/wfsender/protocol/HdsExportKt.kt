@file:JvmName("HdsExportKt")

package com.obtatra.wfsender.protocol

/** True when the first two bytes equal the first two characters of [prefix]. */
internal fun ByteArray.startsWith(prefix: String): Boolean =
    size >= 2 && this[0] == prefix[0].code.toByte() && this[1] == prefix[1].code.toByte()

/** Big-endian unsigned 16-bit value at [offset]. */
internal fun ByteArray.u16(offset: Int): Int =
    ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)
