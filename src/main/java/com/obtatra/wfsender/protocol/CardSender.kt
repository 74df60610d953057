package com.obtatra.wfsender.protocol

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import kotlin.random.Random

/**
 * Pushes a program export to the card over a raw TCP socket, frame by frame,
 * waiting for an ACK after each frame.
 *
 * If the card closes the connection at the START frame, the send ends with
 * [FailureReason.SAFE_REQUIRED] instead of being retried.
 *
 * Other I/O failures are retried up to [maxAttempts] times, each attempt with a
 * fresh transfer id.
 */
class CardSender(
    private val connector: CardConnector,
    private val host: String = DEFAULT_HOST,
    private val port: Int = DEFAULT_PORT,
    private val connectTimeoutMs: Int = 5_000,
    private val ackTimeoutMs: Int = 10_000,
    private val maxAttempts: Int = 3,
    private val probeTimeoutMs: Int = 3_000,
    /** A fresh transfer id per attempt. */
    private val newTransferId: () -> Int = { Random.nextInt(0x10000) },
    /**
     * Returns true when the network has gone away; an I/O failure then ends the
     * send with [FailureReason.NETWORK_LOST] instead of retrying.
     */
    private val isNetworkLost: () -> Boolean = { false },
) {
    /** Sends the program in its own socket session that ends with END. */
    fun send(export: HdsExport, listener: SendListener = object : SendListener {}): SendResult {
        // With zero attempts configured nothing is sent.
        if (maxAttempts < 1) return SendResult.Failed(FailureReason.NETWORK, null, "")
        // Holds the text of the latest I/O failure so the NETWORK result after the last attempt
        // can report it.
        var lastDetail = ""
        repeat(maxAttempts) { index ->
            val attempt = index + 1
            // Each attempt gets a new id, so the frames are rebuilt for every attempt instead of
            // being reused.
            val transferId = newTransferId()
            listener.onAttemptStarted(attempt, transferId)
            val frames = ProgramTransfer.frames(export, transferId)
            try {
                // use closes the socket on every exit, including the returns inside this block and
                // thrown exceptions.
                connector.connect(host, port, connectTimeoutMs).use { socket ->
                    socket.soTimeout = ackTimeoutMs
                    val out = socket.getOutputStream()
                    val input = socket.getInputStream()
                    frames.forEachIndexed { frameIndex, frame ->
                        out.write(frame)
                        out.flush()
                        listener.onFrameSent(frameIndex + 1, frames.size, frame)
                        // The command byte sits at byte 6 of every frame.
                        val command = frame[6].toInt() and 0xff
                        // EOFException is an IOException, so rethrowing it for any command other
                        // than START ends the attempt and allows a retry.
                        val ack = try {
                            awaitAck(input, command)
                        } catch (e: EOFException) {
                            // The card closed the connection: at START this is not retried.
                            when (command) {
                                Command.START -> {
                                    val detail = "the card closed the connection at the start packet"
                                    listener.onAttemptFailed(attempt, detail)
                                    return SendResult.Failed(
                                        FailureReason.SAFE_REQUIRED,
                                        null,
                                        detail,
                                    )
                                }
                                else -> throw e
                            }
                        }
                        listener.onAck(ack)
                        // Any non-zero status ends the whole send without a retry; awaitAck also
                        // returns such an ACK for another command, so ack.command may differ from
                        // the frame's command.
                        if (ack.status != 0) {
                            val detail = "status 0x%02x for command 0x%02x".format(
                                ack.status,
                                ack.command,
                            )
                            listener.onAttemptFailed(attempt, detail)
                            return SendResult.Failed(FailureReason.REJECTED, ack.status, detail)
                        }
                    }
                    // Reached only when every frame got a zero-status ACK.
                    return SendResult.Success
                }
            } catch (e: UnexpectedReplyException) {
                // An unusable reply is not retried.
                val detail = e.message ?: "unexpected reply"
                listener.onAttemptFailed(attempt, detail)
                return SendResult.Failed(FailureReason.UNEXPECTED_REPLY, null, detail)
            } catch (e: IOException) {
                // toString keeps the exception class name, so a timeout and a closed connection
                // stay distinguishable in the detail.
                lastDetail = e.toString()
                listener.onAttemptFailed(attempt, lastDetail)
                // Retry only while the network is still there.
                if (isNetworkLost()) {
                    return SendResult.Failed(FailureReason.NETWORK_LOST, null, detail = lastDetail)
                }
            }
        }
        // Reached only when every attempt ended in an I/O failure while the network was still
        // reported present.
        return SendResult.Failed(FailureReason.NETWORK, null, detail = lastDetail)
    }

    /**
     * Sends [PROBE] to the card's address and returns true when the two-byte
     * reply is an HR; any I/O failure yields false.
     */
    fun probe(): Boolean = try {
        connector.connect(host, port, probeTimeoutMs).use { socket ->
            socket.soTimeout = probeTimeoutMs
            val out = socket.getOutputStream()
            out.write(PROBE)
            out.flush()
            // A reply shorter than two bytes before the card closes the connection throws
            // EOFException, which the catch turns into false.
            Ack.isHr(readExactly(socket.getInputStream(), 2))
        }
    } catch (e: IOException) {
        false
    }

    /**
     * Waits for the ACK of the sent command, or any ACK with a non-zero status;
     * other replies are skipped.
     *
     * The whole wait is deadline-bounded: SO_TIMEOUT alone only bounds a single
     * read, so an endless stream of non-matching replies would stall forever.
     */
    private fun awaitAck(input: InputStream, command: Int): Ack {
        // Nanoseconds as Long: the default 10_000 ms gives 10_000_000_000 ns, more than an Int
        // holds.
        val deadline = System.nanoTime() + ackTimeoutMs * 1_000_000L
        while (true) {
            // Every reply is read as a fixed 31 bytes, so a shorter reply stalls until the read
            // times out.
            val ack = Ack.parse(readExactly(input, HtFrame.ACK_LENGTH))
            if (ack.command == command || ack.status != 0) return ack
            // The deadline is checked only after a full reply, so the wait can overrun it by up to
            // one SO_TIMEOUT.
            if (System.nanoTime() > deadline) {
                throw SocketTimeoutException("no ACK for command 0x%02x".format(command))
            }
        }
    }

    companion object {
        /**
         * The card's address: 192.168.4.1, unless the system property wfsender.card.host names
         * another (the card stand-in on this machine, say). Read here only.
         */
        val DEFAULT_HOST: String
            get() = System.getProperty("wfsender.card.host") ?: "192.168.4.1"
        const val DEFAULT_PORT = 6_101

        /** The frame sent by [probe]. */
        val PROBE: ByteArray
            get() = byteArrayOf(0x08, 0, 1, 0x20, 5, 0, 0, 1)

        /** Reads exactly [n] bytes: TCP may split one send into several reads. */
        internal fun readExactly(input: InputStream, n: Int): ByteArray {
            val buffer = ByteArray(n)
            var offset = 0
            while (offset < n) {
                // A read of zero bytes just loops again; only a negative count means the stream
                // has ended.
                val count = input.read(buffer, offset, n - offset)
                if (count < 0) throw EOFException("the card closed the connection")
                offset += count
            }
            return buffer
        }
    }
}
