package com.obtatra.wfsender.protocol

import java.io.File

/**
 * An export of the two files `screen.hds` (66 bytes) and `progam.hds`
 * (variable length), sent unmodified.
 */
class HdsExport(
    /** The 66 bytes of `screen.hds`, unmodified. */
    val screen: ByteArray,
    /** The bytes of `progam.hds`, unmodified. */
    val program: ByteArray,
) {
    /**
     * Runs on every construction, so any HdsExport holds a 66-byte screen starting with HS and a
     * program of at least 11 bytes starting with HC.
     */
    init {
        if (screen.size != SCREEN_SIZE) {
            throw InvalidExportException("screen.hds must be $SCREEN_SIZE bytes, but it is ${screen.size} bytes")
        }
        if (!screen.startsWith("HS")) throw InvalidExportException("screen.hds does not start with HS")
        if (program.size < MIN_PROGRAM_SIZE) throw InvalidExportException("progam.hds is too short")
        if (!program.startsWith("HC")) throw InvalidExportException("progam.hds does not start with HC")
    }

    /**
     * Big-endian at bytes 4 to 5 and 6 to 7; always in range because the screen size is fixed at
     * 66.
     */
    val width: Int get() = screen.u16(4)
    val height: Int get() = screen.u16(6)

    companion object {
        const val SCREEN_SIZE = 66
        const val SCREEN_FILE = "screen.hds"
        const val PROGRAM_FILE = "progam.hds"

        private const val MIN_PROGRAM_SIZE = 11

        /** Reads the two files from a directory. */
        fun fromDirectory(dir: File): HdsExport {
            val screenFile = File(dir, SCREEN_FILE)
            val programFile = File(dir, PROGRAM_FILE)
            if (!screenFile.isFile) throw InvalidExportException("screen.hds is missing")
            if (!programFile.isFile) throw InvalidExportException("progam.hds is missing")
            // Missing files are reported here; content checks happen in the constructor.
            return HdsExport(screenFile.readBytes(), programFile.readBytes())
        }
    }
}

/** True when the first two bytes equal the first two characters of [prefix]. */
internal fun ByteArray.startsWith(prefix: String): Boolean =
    size >= 2 && this[0] == prefix[0].code.toByte() && this[1] == prefix[1].code.toByte()

/** Big-endian unsigned 16-bit value at [offset]. */
internal fun ByteArray.u16(offset: Int): Int =
    ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)
