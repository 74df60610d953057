/*
 * Sends a program export to a card over UDP in the safe form. It opens a socket from the connector
 * and sends a discover request, and the reply's parsed identity supplies the device ID for the
 * frames built by SafeTransfer. Each frame is then exchanged in order, and a frame's
 * acknowledgement must arrive before the next frame goes out. Every outcome ends as a SendResult,
 * and each failure is also reported to the listener through fail.
 */
package com.obtatra.wfsender.protocol

import java.io.IOException
import java.util.TimeZone
import kotlin.random.Random

/**
 * The entire transfer in safe form over UDP: a discover request identifies the card,
 * then the transfer frames follow, each waiting for its acknowledgement.
 *
 * Only a missing answer to the discover request is reported as
 * [FailureReason.NO_DISCOVER_ANSWER], the failure on which [ProgramSender] switches
 * to the normal form.
 */
class SafeSender(
    private val connector: UdpConnector,
    private val host: String = CardSender.DEFAULT_HOST,
    private val port: Int = CardSender.DEFAULT_PORT,
    private val timeoutMs: Int = 2000,
    private val tries: Int = 3,
    private val newTransferId: () -> Int = { Random.nextInt(0x10000) },
    private val newCounter: () -> Long = { Random.nextLong(0x0100_0000, 0x7F00_0000) },
    private val wallSeconds: () -> Long = {
        val now = System.currentTimeMillis()
        (now + TimeZone.getDefault().getOffset(now)) / 1000
    },
) {
    fun send(export: HdsExport, listener: SendListener = object : SendListener {}): SendResult {
        val transferId = newTransferId()
        // The attempt number is always 1, both here and in fail.
        listener.onAttemptStarted(1, transferId)
        return try {
            connector.open().use { socket ->
                val link = UdpLink(socket, host, port, timeoutMs, tries)

                val reply = link.exchange(HdFrames.discoverRequest(1), 27)
                // A null reply or a null parse result both give NO_DISCOVER_ANSWER, the only
                // failure that lets ProgramSender try the normal form; the return leaves send, and
                // use still closes the socket.
                val identity = reply?.let(CardIdentity::parse)
                    ?: return fail(listener, FailureReason.NO_DISCOVER_ANSWER, "no answer to discover")

                val frames = SafeTransfer.frames(
                    deviceId = identity.deviceId,
                    screen = export.screen,
                    data = export.program,
                    wallSeconds = wallSeconds(),
                    counter = newCounter(),
                    transferId = transferId,
                )
                for ((index, frame) in frames.withIndex()) {
                    // The command byte at offset 6 is masked to 0…255 and passed to exchange and
                    // to onResend.
                    val command = frame[6].toInt() and 0xFF
                    listener.onFrameSent(index + 1, frames.size, frame)
                    // A missing answer here is a NETWORK failure, not a discover failure, so
                    // ProgramSender will not fall back.
                    val answer = link.exchange(frame, command, true) { listener.onResend(command) }
                        ?: return fail(listener, FailureReason.NETWORK, "no answer for command 0x%02x".format(command))
                    val ack = Ack.parse(answer)
                    listener.onAck(ack)
                    // Any status other than 0x00 stops the transfer, and the remaining frames are
                    // never sent.
                    if (ack.status != 0x00) {
                        return fail(
                            listener,
                            FailureReason.REJECTED,
                            "status 0x%02x for command 0x%02x".format(ack.status, command),
                            status = ack.status,
                        )
                    }
                }
                SendResult.Success
            }
        } catch (e: UnexpectedReplyException) {
            fail(listener, FailureReason.UNEXPECTED_REPLY, e.message ?: "unexpected reply")
        } catch (e: IOException) {
            fail(listener, FailureReason.NETWORK, e.toString())
        }
    }

    private fun fail(
        listener: SendListener,
        reason: FailureReason,
        detail: String,
        status: Int? = null,
    ): SendResult.Failed {
        // Every failure path passes through here, so the listener always hears of it before the
        // result is returned.
        listener.onAttemptFailed(1, detail)
        return SendResult.Failed(reason, status, detail)
    }
}
