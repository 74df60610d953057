// STAND-IN: this is not the LED display card. It plays the card on loopback so that the app's
// send, probe and set-time jobs can run here: the real card is a device on its own Wi-Fi, which
// cannot be had. Written from the app's own protocol code (HdFrames, HtFrame, ProgramTransfer,
// SafeTransfer, Ack, CardIdentity, TimePacket, CardSender.PROBE, UdpLink), not from the maker's.
package com.obtatra.wfsender.stubs

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

/**
 * Answers on [host]:[port], UDP and TCP, as the card does: the discover request, the time packet
 * and each frame of the safe form (UDP); the probe and each frame of the normal form (TCP).
 * The screen.hds and progam.hds it receives are written to [outDir].
 */
class FakeCard(
    private val outDir: File,
    private val name: String = "WF5_FAKE01",
    private val deviceId: ByteArray = ByteArray(15) { (0x30 + it).toByte() },
    host: String = "127.0.0.1",
    port: Int = 6101,
) : AutoCloseable {
    /** When true nothing is answered on UDP, so the app falls back to the normal form (TCP). */
    @Volatile var silentUdp = false

    /** A non-zero status refuses the start frame of a program with it. */
    @Volatile var refuseStatus = 0

    /** The wall-clock seconds of the last time packet, once the clock was set. */
    @Volatile var clockSetTo: Long? = null
        private set

    /** How many programs arrived whole. */
    @Volatile var received = 0
        private set

    private val udp = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(host), port))
    }
    private val tcp = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(host), port))
    }
    private var screen = ByteArray(0)
    private val blocks = sortedMapOf<Int, ByteArray>()

    init {
        thread(isDaemon = true, name = "fake-card-udp") { serveUdp() }
        thread(isDaemon = true, name = "fake-card-tcp") { serveTcp() }
    }

    override fun close() {
        udp.close()
        tcp.close()
    }

    private fun serveUdp() {
        val buffer = ByteArray(65_536)
        while (!udp.isClosed) {
            val datagram = DatagramPacket(buffer, buffer.size)
            try {
                udp.receive(datagram)
            } catch (_: SocketException) {
                return
            }
            if (silentUdp) continue
            val frame = buffer.copyOf(datagram.length)
            val reply = answerUdp(frame) ?: continue
            udp.send(DatagramPacket(reply, reply.size, datagram.socketAddress))
        }
    }

    /** The answer to one datagram, or null for one that is no frame at all. */
    private fun answerUdp(frame: ByteArray): ByteArray? {
        if (frame.size < 30 || frame[0] != 'H'.code.toByte() || frame[1] != 'T'.code.toByte()) return null
        val command = frame[6].toInt() and 0xFF
        if (command == DISCOVER) return discoverAnswer()
        // Bytes 23-26 (the counter or number) come back at 24-27, as UdpLink's exact match wants.
        val reply = ack(command, status(frame))
        frame.copyInto(reply, 24, 23, 27)
        if (reply[21].toInt() == 0) {
            when (command) {
                TIME -> clockSetTo = u32(frame, 31 + 1).also { println("FakeCard: clock set to ${wallText(it)}") }
                SCREEN -> screen = frame.copyOfRange(31, u16(frame, 27))
                DATA -> block(frame.copyOfRange(27, frame.size - 3))
                END -> finish()
            }
        }
        return reply
    }

    /** 0 for a whole frame for this card; 1 for a bad length, checksum or device id. */
    private fun status(frame: ByteArray): Int {
        val whole = u16(frame, 4) == frame.size && frame.last() == 0xAA.toByte() && summed(frame)
        if (!whole || !frame.copyOfRange(8, 23).contentEquals(deviceId)) return 1
        return if ((frame[6].toInt() and 0xFF) == START) refuseStatus else 0
    }

    private fun discoverAnswer(): ByteArray {
        val answer = ack(DISCOVER, 0, size = 132)
        deviceId.copyInto(answer, 3)
        name.toByteArray(Charsets.UTF_16LE).take(40).toByteArray().copyInto(answer, 92)
        return answer
    }

    private fun serveTcp() {
        while (!tcp.isClosed) {
            val socket = try {
                tcp.accept()
            } catch (_: SocketException) {
                return
            }
            thread(isDaemon = true, name = "fake-card-tcp-link") { socket.use(::serveLink) }
        }
    }

    /** One connection: a probe, or the frames of one program, each answered by a 31-byte reply. */
    private fun serveLink(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        try {
            while (true) {
                val head = ByteArray(8).also(input::readFully)
                if (head.contentEquals(PROBE)) {
                    out.reply("HR".toByteArray())
                    continue
                }
                val frame = head + ByteArray(u16(head, 4) - 8).also(input::readFully)
                val command = frame[6].toInt() and 0xFF
                val status = when {
                    frame[0] != 'H'.code.toByte() || !summed(frame) -> 1
                    command == START -> refuseStatus
                    else -> 0
                }
                if (status == 0) when (command) {
                    SCREEN -> screen = frame.copyOfRange(27, frame.size - 3)
                    DATA -> block(frame.copyOfRange(27, frame.size - 3))
                    END -> finish()
                }
                out.reply(ack(command, status))
            }
        } catch (_: java.io.IOException) {
            // The app closed the connection.
        }
    }

    /** A data payload: lifecycle byte, transfer id (2), block index (2), then the block. */
    @Synchronized
    private fun block(payload: ByteArray) {
        blocks[u16(payload, 3)] = payload.copyOfRange(5, payload.size)
    }

    @Synchronized
    private fun finish() {
        outDir.mkdirs()
        val program = blocks.values.fold(ByteArray(0)) { all, block -> all + block }
        File(outDir, "screen.hds").writeBytes(screen)
        File(outDir, "progam.hds").writeBytes(program)
        blocks.clear()
        received++
        println("FakeCard: wrote screen.hds (${screen.size} bytes) and progam.hds (${program.size} bytes) to $outDir")
    }

    private fun OutputStream.reply(bytes: ByteArray) {
        write(bytes)
        flush()
    }

    private companion object {
        const val DISCOVER = 27
        const val TIME = 0x14
        const val SCREEN = 0x13
        const val START = 0x02
        const val DATA = 0x03
        const val END = 0x04
        val PROBE = byteArrayOf(0x08, 0, 1, 0x20, 5, 0, 0, 1)

        /** An "HR" answer naming the command at byte 20 and the status at 21. */
        fun ack(command: Int, status: Int, size: Int = 31) = ByteArray(size).also {
            it[0] = 'H'.code.toByte()
            it[1] = 'R'.code.toByte()
            it[20] = command.toByte()
            it[21] = status.toByte()
        }

        /** Whether the 16-bit byte sum before the trailer matches the frame's bytes. */
        fun summed(frame: ByteArray) =
            u16(frame, frame.size - 3) == frame.copyOf(frame.size - 3).sumOf { it.toInt() and 0xFF } and 0xFFFF

        fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

        fun u32(b: ByteArray, at: Int) = (u16(b, at).toLong() shl 16) or u16(b, at + 2).toLong()

        fun wallText(seconds: Long): String =
            java.time.LocalDateTime.ofEpochSecond(seconds, 0, java.time.ZoneOffset.UTC).toString().replace('T', ' ')
    }
}
