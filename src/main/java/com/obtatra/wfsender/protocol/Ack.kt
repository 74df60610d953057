/*
 * Checks a raw card reply and reads its command and status bytes. Replies shorter than
 * HtFrame.ACK_LENGTH, or not starting with ASCII "HR", throw UnexpectedReplyException.
 */
package com.obtatra.wfsender.protocol

import java.io.IOException

/** The card's answer to a command; byte 20 of it names the command, byte 21 the status. */
data class Ack(val command: Int, val status: Int) {
    companion object {
        @Throws(UnexpectedReplyException::class, IOException::class)
        fun parse(bytes: ByteArray): Ack {
            if (bytes.size < HtFrame.ACK_LENGTH) {
                throw UnexpectedReplyException("reply too short (${bytes.size} bytes): ${bytes.toHex()}")
            }
            if (!isHr(bytes)) {
                throw UnexpectedReplyException("reply does not start with HR: ${bytes.toHex()}")
            }
            // Masking with 0xFF turns a signed byte such as -1 into 255, so both fields stay in
            // 0..255.
            return Ack(command = bytes[20].toInt() and 0xFF, status = bytes[21].toInt() and 0xFF)
        }

        fun isHr(bytes: ByteArray) =
            bytes.size >= 2 && bytes[0] == 'H'.code.toByte() && bytes[1] == 'R'.code.toByte()
    }
}
