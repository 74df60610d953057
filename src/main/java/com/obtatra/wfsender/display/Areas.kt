package com.obtatra.wfsender.display

/** Reading what a display already has on it. */
object Areas {
    /** The areas of the first program. */
    fun of(program: ByteArray): List<Area> = Programs.of(program)[0].areas
}
