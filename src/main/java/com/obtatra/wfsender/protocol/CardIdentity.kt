package com.obtatra.wfsender.protocol

/**
 * What the card reports about itself in its discover answer.
 */
class CardIdentity(
    /** Bytes 3 until 18 of the discover answer. */
    val deviceId: ByteArray,
    /** The card's UTF-16LE name, cut at the first NUL. */
    val name: String,
) {
    companion object {
        @Throws(UnexpectedReplyException::class)
        fun parse(answer: ByteArray): CardIdentity {
            // 132 bytes cover the name field at 92 to 131, and byte 20 must carry command 27.
            if (answer.size < 132 || !Ack.isHr(answer) || (answer[20].toInt() and 0xFF) != 27) {
                throw UnexpectedReplyException("not a discover answer: ${answer.size} bytes")
            }
            // A name filling all 40 bytes (20 UTF-16 units) has no NUL and is kept whole.
            val name = String(answer, 92, 40, Charsets.UTF_16LE).substringBefore('\u0000')
            // copyOfRange excludes its end, so the id is 15 bytes, indices 3 to 17.
            return CardIdentity(deviceId = answer.copyOfRange(3, 18), name = name)
        }
    }
}
