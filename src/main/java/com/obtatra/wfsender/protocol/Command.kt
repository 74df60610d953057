package com.obtatra.wfsender.protocol

/** Command bytes of the card's program transfer. */
object Command {
    /**
     * CardSender reads these back from byte 6 of each frame, and only START leads to
     * SAFE_REQUIRED.
     */
    const val START = 2

    const val DATA = 3

    const val END = 4

    const val SCREEN = 19
}
