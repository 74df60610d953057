package com.obtatra.wfsender.protocol

/**
 * Builder for the HT frame.
 *
 * Layout (all multi-byte integers big-endian):
 * ```
 *   0 – 1   'H' 'T' magic
 *   2       zero
 *   3       0x1b
 *   4 – 5   frame length, including magic and checksum
 *   6       command
 *   7 – 25  reserved, zero
 *   26      sequence number
 *   27…     payload
 *   −3 −2   byte sum of bytes 0…−4
 *   −1      0xAA trailer
 * ```
 */
object HtFrame {
    /** Bytes before the payload — preamble included. */
    const val HEADER_LENGTH = 27

    /** Length of a program acknowledgement frame. */
    const val ACK_LENGTH = 31

    /**
     * Builds one frame.
     *
     * @throws IllegalArgumentException if the frame exceeds the 16-bit length field
     */
    fun build(command: Int, sequence: Int, payload: ByteArray): ByteArray {
        // The 3 extra bytes are the two checksum bytes and the trailer, so an empty payload gives
        // a 30-byte frame.
        val total = HEADER_LENGTH + payload.size + 3
        require(total <= 0xFFFF) { "frame too long: $total bytes" }

        val frame = ByteArray(total)
        frame[0] = 'H'.code.toByte()
        frame[1] = 'T'.code.toByte()
        frame[3] = 0x1b
        // Only the low 16 bits are written, high byte first; the require above keeps them exact.
        frame[4] = (total ushr 8).toByte()
        frame[5] = total.toByte()
        frame[6] = command.toByte()
        // bytes 7–25 stay zero
        frame[26] = sequence.toByte()
        payload.copyInto(frame, HEADER_LENGTH)

        var sum = 0
        // Masking reads each signed byte as 0…255; without it 0xAA would add −86.
        for (i in 0 until total - 3) sum += frame[i].toInt() and 0xFF
        // Only the low 16 bits of the sum are kept, high byte first.
        frame[total - 3] = (sum ushr 8).toByte()
        frame[total - 2] = sum.toByte()
        frame[total - 1] = 0xAA.toByte()
        return frame
    }
}

/** Lower-case hex, space-separated. */
fun ByteArray.toHex(): String = joinToString(" ") { "%02x".format(it) }
