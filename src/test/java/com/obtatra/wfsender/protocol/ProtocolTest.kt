/*
 * Checks the card protocol code with no card present: the frame list ProgramTransfer builds for an
 * export, how UdpLink matches a reply to its frame over a loopback socket, and the sizes at which
 * Ack and CardIdentity refuse a reply. Frames are read at fixed offsets: a 16-bit length at 4, a
 * command byte at 6, and a 16-bit byte sum in the three-byte trailer.
 */
package com.obtatra.wfsender.protocol

import com.obtatra.wfsender.clock.ClockM5
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtocolTest {
    @Test
    fun theNormalFormCarriesTheProgramInCheckedBlocks() {
        val export = HdsExport(ClockM5.screen, ClockM5.program)
        val frames = ProgramTransfer.frames(export, 0x1234)
        // There are five frames: command 0x13 first, then 2, two frames of command 3, and a
        // closing 4. The program is split between the two command-3 frames.
        assertEquals(listOf(0x13, 2, 3, 3, 4), frames.map { it[6].toInt() })
        for (frame in frames) {
            assertEquals(frame.size, frame.u16(4))
            assertEquals(frame.copyOf(frame.size - 3).sumOf { it.toInt() and 0xFF } and 0xFFFF, frame.u16(frame.size - 3))
        }
        // Joining each command-3 frame from offset 32 up to its trailer rebuilds the program.
        val program = frames.filter { it[6].toInt() == 3 }.fold(ByteArray(0)) { all, f -> all + f.copyOfRange(32, f.size - 3) }
        // Bytes 9-10 of the rebuilt program must read 2. The first 11 bytes are left out of the
        // comparison with the export; everything after them must match.
        assertEquals(2, program.u16(9))
        assertArrayEquals(export.program.copyOfRange(11, export.program.size), program.copyOfRange(11, program.size))
    }

    @Test
    fun anExactAnswerEchoesTheFramesCounter() {
        val loopback = InetAddress.getLoopbackAddress()
        DatagramSocket(0, loopback).use { peer ->
            thread {
                val datagram = DatagramPacket(ByteArray(2048), 2048)
                peer.receive(datagram)
                // A stale answer for another counter first, then the one that echoes bytes 23-26.
                for (echo in listOf(byteArrayOf(9, 9, 9, 9), datagram.data.copyOfRange(23, 27))) {
                    // Each reply is a 31-byte HR answer with command 3 at byte 20 and four echoed
                    // bytes at 24. exchange with exact=true must skip the first reply, because its
                    // echo does not match.
                    val reply = ByteArray(31).also { it[0] = 'H'.code.toByte(); it[1] = 'R'.code.toByte(); it[20] = 3 }
                    echo.copyInto(reply, 24)
                    peer.send(DatagramPacket(reply, reply.size, datagram.socketAddress))
                }
            }
            DatagramSocket().use { socket ->
                val frame = HdFrames.frame27(3, ByteArray(15), 0x01020304, byteArrayOf(1))
                // frame27 puts the counter 0x01020304 at bytes 23-26, so the answer that is
                // accepted holds 1, 2, 3, 4 at bytes 24-27.
                val answer = UdpLink(socket, loopback.hostAddress!!, peer.localPort, 2000, 1).exchange(frame, 3, exact = true)
                assertArrayEquals(byteArrayOf(1, 2, 3, 4), answer!!.copyOfRange(24, 28))
            }
        }
    }

    @Test
    fun repliesThatAreNoAnswersAreRefused() {
        val hr = ByteArray(132).also { it[0] = 'H'.code.toByte(); it[1] = 'R'.code.toByte(); it[20] = 27; it[21] = 5 }
        assertEquals(Ack(27, 5), Ack.parse(hr))
        // A 30-byte copy is too short for Ack.parse, and 31 zero bytes lack the HR start.
        // CardIdentity.parse needs the full 132 bytes and refuses 131.
        assertThrows(UnexpectedReplyException::class.java) { Ack.parse(hr.copyOf(30)) }
        assertThrows(UnexpectedReplyException::class.java) { Ack.parse(ByteArray(31)) }
        assertEquals("", CardIdentity.parse(hr).name)
        assertThrows(UnexpectedReplyException::class.java) { CardIdentity.parse(hr.copyOf(131)) }
    }
}
