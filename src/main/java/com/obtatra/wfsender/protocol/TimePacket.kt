package com.obtatra.wfsender.protocol

/** Packet 0x14, carrying the wall-clock time to the card. */
object TimePacket {
    const val COMMAND = 0x14

    /**
     * @param number the frame counter
     */
    fun build(deviceId: ByteArray, number: Long, wallSeconds: Long): ByteArray {
        // Bytes that are not written stay zero, including 6–19.
        val data = ByteArray(22)
        data[0] = 0x16                              // record length, 22 bytes
        HdFrames.putU32(data, 1, wallSeconds)       // wall-clock seconds
        data[5] = 0x01
        data[20] = 0x54                             // constant
        data[21] = 0x60
        // The same wallSeconds goes into the record and into frame31.
        return HdFrames.frame31(COMMAND, deviceId, number, data, wallSeconds)
    }

    /** The wall time in text form, for the log. */
    fun text(wallSeconds: Long): String = HdFrames.wallText(wallSeconds)
}
