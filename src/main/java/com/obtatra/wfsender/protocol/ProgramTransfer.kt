package com.obtatra.wfsender.protocol

/**
 * Assembly of the program transfer — four or more [HtFrame]s, with the program
 * export split into blocks.
 */
object ProgramTransfer {
    /** The size of the program block in bytes. */
    const val CHUNK_SIZE = 1000

    /**
     * Assembles the frames of the entire transfer in the order to be sent.
     *
     * @param transferId a number 0…65535, shared between the packets of the transfer.
     */
    fun frames(export: HdsExport, transferId: Int): List<ByteArray> {
        require(transferId in 0..0xFFFF) { "transfer ID out of range: $transferId" }

        // The block count goes into bytes 9–10 of a copy of the program.
        val program = export.program.copyOf()
        // Ceiling division: 2500 bytes give 3 blocks of 1000, 1000 and 500, and an empty program
        // gives 0.
        val chunks = (program.size + CHUNK_SIZE - 1) / CHUNK_SIZE
        require(chunks <= 0xFFFF) { "program too large: ${program.size} bytes" }
        // The program needs at least 11 bytes or these writes throw; only the copy changes, not
        // the export.
        program[9] = (chunks ushr 8).toByte()
        program[10] = chunks.toByte()

        // The ID goes low byte first, unlike the big-endian block count and block index.
        val id = byteArrayOf(transferId.toByte(), (transferId ushr 8).toByte())

        // The sequence number: the screen 0x13 = 1, then counting on from there.
        val frames = ArrayList<ByteArray>(chunks + 3)
        frames += HtFrame.build(Command.SCREEN, 1, export.screen)

        // The start packet: the lifecycle byte + ID + the number of blocks.
        frames += HtFrame.build(Command.START, 2, byteArrayOf(0x05) + id + u16be(chunks))

        for (chunk in 0 until chunks) {
            val from = chunk * CHUNK_SIZE
            val block = program.copyOfRange(from, minOf(program.size, from + CHUNK_SIZE))
            // Block 0 takes sequence 3, and the finishing packet takes 3 + chunks; the one-byte
            // field keeps only the low 8 bits.
            frames += HtFrame.build(Command.DATA, 3 + chunk, byteArrayOf(0x05) + id + u16be(chunk) + block)
        }

        // The finishing packet 0x04: the lifecycle byte + ID — no block count here.
        frames += HtFrame.build(Command.END, 3 + chunks, byteArrayOf(0x03) + id)
        return frames
    }

    private fun u16be(value: Int) = byteArrayOf((value ushr 8).toByte(), value.toByte())
}
