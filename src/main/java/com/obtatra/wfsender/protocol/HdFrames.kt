package com.obtatra.wfsender.protocol

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Frame builders for the card's frames with a 27- or 31-byte header, each
 * finished with a 16-bit byte sum and a 0xaa end byte.
 */
object HdFrames {
    /** Device identifier written into the frame31 tail. */
    private const val HD2020_ID = "cc573c27-8714-4be6-b987-bc66cd856ca9"

    /** Fixed block at the start of the frame31 tail. */
    private val TAIL_BLOCK = byteArrayOf(
        0x00, 0x11, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
        0x11, 0x00, 0x41, 0x00, 0x11, -1, -1, -1, -1,
    )

    /** Payload of the discover request. */
    private val DISCOVER_DATA = byteArrayOf(
        0x00, 0x0a, 0xff.toByte(), 0x2f, 0xff.toByte(), 0x89.toByte(),
        0xff.toByte(), 0x06, 0x00, 0x0e,
    )

    /** Builds a frame with a 27-byte header. */
    fun frame27(
        command: Int,
        deviceId: ByteArray,
        counter: Long,
        payload: ByteArray,
    ): ByteArray {
        require(deviceId.size == 15) { "device ID must be 15 bytes" }
        val header = ByteArray(27)
        header[0] = 'H'.code.toByte()
        header[1] = 'T'.code.toByte()
        header[3] = 0x1b
        // Whole frame size: payload, the 27-byte header and 3 trailer bytes; the 10-byte discover
        // payload gives 40.
        val length = payload.size + 30
        // Big-endian, and only the low 16 bits are kept.
        header[4] = (length shr 8).toByte()
        header[5] = length.toByte()
        header[6] = command.toByte()
        deviceId.copyInto(header, 8)
        // Big-endian in bytes 23 to 26; only the low 32 bits of counter are kept.
        putU32(header, 23, counter)
        return finish(header + payload)
    }

    /**
     * Builds a frame with a 31-byte header and a tail block.
     * [wallSeconds] is the unix timestamp written as text into the tail.
     */
    fun frame31(
        command: Int,
        deviceId: ByteArray,
        number: Long,
        payload: ByteArray,
        wallSeconds: Long,
    ): ByteArray {
        require(deviceId.size == 15) { "device ID must be 15 bytes" }
        // The tail ends with a zero byte after the text.
        val tail = TAIL_BLOCK + "${wallText(wallSeconds)},,hd2020,$HD2020_ID".toByteArray(Charsets.US_ASCII) + byteArrayOf(0)
        val header = ByteArray(31)
        header[0] = 'H'.code.toByte()
        header[1] = 'T'.code.toByte()
        header[3] = 0x1f
        // Whole frame size: the 31-byte header, payload, tail and the 3 trailer bytes.
        val length = payload.size + 31 + tail.size + 3
        header[4] = (length shr 8).toByte()
        header[5] = length.toByte()
        header[6] = command.toByte()
        deviceId.copyInto(header, 8)
        putU32(header, 23, number)
        // Counts only the header and payload, not the tail or trailer.
        val dataLength = payload.size + 31
        header[27] = (dataLength shr 8).toByte()
        header[28] = dataLength.toByte()
        header[29] = (tail.size shr 8).toByte()
        header[30] = tail.size.toByte()
        return finish(header + payload + tail)
    }

    /** The discover frame: command 27, an all-zero device ID and [DISCOVER_DATA]. */
    fun discoverRequest(counter: Long): ByteArray =
        frame27(27, ByteArray(15), counter, DISCOVER_DATA)

    /** Formats [wallSeconds] as `yyyy/MM/dd HH:mm:ss` in UTC. */
    fun wallText(wallSeconds: Long): String =
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply {
            // Fixed UTC and Locale.US keep the text independent of device settings; a new
            // formatter per call is never shared between threads.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(wallSeconds * 1000L))

    internal fun putU32(target: ByteArray, at: Int, value: Long) {
        target[at] = (value shr 24).toByte()
        target[at + 1] = (value shr 16).toByte()
        target[at + 2] = (value shr 8).toByte()
        target[at + 3] = value.toByte()
    }

    private fun finish(body: ByteArray): ByteArray {
        // Unsigned byte sum over header, payload and tail; only its low 16 bits go out, so a sum
        // of 0x11234 ends the frame with 0x12, 0x34, 0xaa.
        var sum = 0
        for (b in body) {
            sum += b.toInt() and 0xff
        }
        return body + byteArrayOf((sum shr 8).toByte(), sum.toByte(), 0xaa.toByte())
    }
}
