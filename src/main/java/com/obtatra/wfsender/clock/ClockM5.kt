package com.obtatra.wfsender.clock

import com.obtatra.wfsender.hijri.HijriDataException

/**
 * The bundled M5 clock files, read once from the resources under /clock/m5/.
 */
object ClockM5 {

    /** The bytes of screen.hds. */
    val screen: ByteArray by lazy { read("screen.hds") }

    /** The bytes of the program file. */
    val program: ByteArray by lazy { read("progam.hds") }

    /**
     * A missing resource throws instead of yielding empty bytes, so callers never work on a blank
     * file.
     */
    private fun read(name: String): ByteArray =
        ClockM5::class.java.getResourceAsStream("/clock/m5/$name")
            ?.use { it.readBytes() } ?: throw HijriDataException("$name is missing")
}
