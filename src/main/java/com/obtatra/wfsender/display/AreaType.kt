package com.obtatra.wfsender.display

/** Area type codes, as read by [Area.type]. */
object AreaType {
    /**
     * Compared against Area.type, which is read big-endian at offset 34.
     */
    const val TIME = 0x6032

    const val TEXT = 0x1630

    const val COUNTER = 0x3D34
}
