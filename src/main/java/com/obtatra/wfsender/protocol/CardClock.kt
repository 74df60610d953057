/*
 * Each public call opens its own socket from the connector, and `use` closes it afterwards. Inside
 * setTime, one socket sends a discover request (command 27) and then a time packet built from the
 * card's device id. IOException and UnexpectedReplyException never escape; they become null or a
 * ClockResult.Failed.
 */
package com.obtatra.wfsender.protocol

import java.io.IOException
import java.net.DatagramSocket

/**
 * Talks to the clock card over UDP: finds the card, then sets its clock.
 */
class CardClock(
    private val connector: UdpConnector,
    private val host: String = CardSender.DEFAULT_HOST,
    private val port: Int = CardSender.DEFAULT_PORT,
    private val timeoutMs: Int = 2000,
    private val tries: Int = 3,
) {
    fun discover(): CardIdentity? =
        try {
            connector.open().use { socket -> discover(socket) }
        } catch (_: IOException) {
            null
        } catch (_: UnexpectedReplyException) {
            null
        }

    /**
     * NO_ANSWER covers three cases: no discover answer, no reply to the time packet, and a
     * malformed discover answer caught below.
     */
    fun setTime(wallSeconds: Long): ClockResult =
        try {
            connector.open().use { socket ->
                val identity = discover(socket)
                    ?: return ClockResult.Failed(ClockFailure.NO_ANSWER, null)
                val reply = exchange(
                    socket,
                    TimePacket.build(identity.deviceId, number = 1L, wallSeconds = wallSeconds),
                    expectedCommand = TimePacket.COMMAND,
                ) ?: return ClockResult.Failed(ClockFailure.NO_ANSWER, null)
                // Byte 21 is the status, as in Ack. Zero means success, and any other value, such
                // as 3, gives Failed(REJECTED, 3).
                val status = reply[21].toInt() and 0xFF
                if (status == 0) ClockResult.Success(identity.name)
                else ClockResult.Failed(ClockFailure.REJECTED, status)
            }
        } catch (_: IOException) {
            ClockResult.Failed(ClockFailure.NETWORK, null)
        } catch (_: UnexpectedReplyException) {
            ClockResult.Failed(ClockFailure.NO_ANSWER, null)
        }

    /**
     * Each call gets a fresh UdpLink with this instance's host, port, timeout and retry count.
     */
    private fun link(socket: DatagramSocket): UdpLink = UdpLink(socket, host, port, timeoutMs, tries)

    @Throws(UnexpectedReplyException::class, IOException::class)
    private fun discover(socket: DatagramSocket): CardIdentity? =
        link(socket).exchange(HdFrames.discoverRequest(1L), command = 27)
            ?.let { CardIdentity.parse(it) }

    /**
     * Sends the packet and returns the reply carrying the given command, or null when none comes.
     */
    @Throws(IOException::class)
    private fun exchange(socket: DatagramSocket, packet: ByteArray, expectedCommand: Int): ByteArray? =
        link(socket).exchange(packet, expectedCommand)
}
