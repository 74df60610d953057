package com.obtatra.wfsender.protocol

import java.net.DatagramSocket

/**
 * Source of the local UDP sockets used by the links.
 */
fun interface UdpConnector {
    /** Open a local UDP socket. */
    fun open(): DatagramSocket
}
