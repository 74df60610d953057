package com.obtatra.wfsender.protocol

import java.io.IOException
import java.net.Socket

/** A connection to the card's service port, over whatever route reaches it. */
fun interface CardConnector {
    /**
     * Throws when the card cannot be reached within timeoutMs.
     */
    @Throws(IOException::class)
    fun connect(host: String, port: Int, timeoutMs: Int): Socket
}
