package com.obtatra.wfsender.protocol

/**
 * Assembly of a safe-form transfer — the frames addressed to one card by its
 * device identifier.
 *
 * The start packet 0x02 carries the block count; the program itself is sent
 * unchanged.
 */
object SafeTransfer {
    /** Payload of the opening 0x27 packet. */
    private val OPEN_DATA = byteArrayOf(0x08, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x04, 0x00)

    /**
     * Assembles the frames of the entire transfer in the order to be sent.
     *
     * @param deviceId the identifier of the card from the discover response, left as-is;
     * @param counter starting value of the counter of the 0x27 and 0x03 packets;
     * @param transferId a shared transfer ID of two bytes.
     */
    fun frames(
        deviceId: ByteArray,
        screen: ByteArray,
        data: ByteArray,
        wallSeconds: Long,
        counter: Long,
        transferId: Int,
    ): List<ByteArray> {
        // This is the same ceiling division as ProgramTransfer, but bytes 9–10 of the data are not
        // patched here.
        val chunks = (data.size + ProgramTransfer.CHUNK_SIZE - 1) / ProgramTransfer.CHUNK_SIZE
        val id = byteArrayOf(transferId.toByte(), (transferId ushr 8).toByte())
        // The 4 extra frames are the opening, screen, start and finishing packets.
        val frames = ArrayList<ByteArray>(chunks + 4)

        // The opening packet takes the starting counter and blocks take counter + 3 + index, so
        // counter + 1 and + 2 go unused here.
        frames += HdFrames.frame27(0x27, deviceId, counter, OPEN_DATA)

        frames += HdFrames.frame31(Command.SCREEN, deviceId, 1, screen, wallSeconds)

        // The frame31 numbers stay at 1, 2 and 3 whatever the block count.
        frames += HdFrames.frame31(Command.START, deviceId, 2, byteArrayOf(0x05) + id + u16be(chunks), wallSeconds)

        for (chunk in 0 until chunks) {
            val from = chunk * ProgramTransfer.CHUNK_SIZE
            val block = data.copyOfRange(from, minOf(data.size, from + ProgramTransfer.CHUNK_SIZE))
            frames += HdFrames.frame27(Command.DATA, deviceId, counter + 3 + chunk, byteArrayOf(0x05) + id + u16be(chunk) + block)
        }

        // The finishing packet 0x04 carries only the lifecycle byte and the ID — no block count.
        frames += HdFrames.frame31(Command.END, deviceId, 3, byteArrayOf(0x03) + id, wallSeconds)
        return frames
    }

    private fun u16be(value: Int) = byteArrayOf((value ushr 8).toByte(), value.toByte())
}
