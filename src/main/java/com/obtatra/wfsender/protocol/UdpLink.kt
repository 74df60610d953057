package com.obtatra.wfsender.protocol

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Request/reply exchange over one UDP socket with a fixed peer.
 */
internal class UdpLink(
    private val socket: DatagramSocket,
    host: String,
    private val port: Int,
    private val timeoutMs: Int,
    private val tries: Int,
) {
    private val address = InetAddress.getByName(host)
    private val buffer = ByteArray(MAX_DATAGRAM)

    /**
     * Send [packet] and wait for the HR reply that carries [command] at byte
     * 20. With [exact], reply bytes 24..27 must also equal the sent packet
     * bytes 23..26. [onResend] runs before each attempt after the first.
     */
    fun exchange(
        packet: ByteArray,
        command: Int,
        exact: Boolean = false,
        onResend: () -> Unit = {},
    ): ByteArray? {
        // Every single receive below may wait up to timeoutMs. Any datagram that arrives, even one
        // that is not a match, starts that wait again.
        socket.soTimeout = timeoutMs
        repeat(tries) { attempt ->
            if (attempt > 0) onResend()
            socket.send(DatagramPacket(packet, packet.size, address, port))
            // Non-matching or stale replies are dropped and reading goes on. The packet is sent
            // again only after a receive times out.
            while (true) {
                val datagram = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(datagram)
                } catch (_: SocketTimeoutException) {
                    break
                }
                // The buffer is shared by all receives, so the reply is copied out before the next
                // receive overwrites it.
                val reply = datagram.data.copyOf(datagram.length)
                // At least 22 bytes are required, so byte 20 can always be read.
                val answers = reply.size > 21 &&
                    Ack.isHr(reply) &&
                    (reply[20].toInt() and 0xFF) == command
                if (answers && (!exact || packet.answers(reply))) return reply
            }
        }
        // Null means every try ended in a timeout without a matching reply.
        return null
    }

    private fun ByteArray.answers(reply: ByteArray): Boolean =
        reply.size >= 28 && (0 until 4).all { reply[24 + it] == this[23 + it] }

    companion object {
        private const val MAX_DATAGRAM = 4096
    }
}
