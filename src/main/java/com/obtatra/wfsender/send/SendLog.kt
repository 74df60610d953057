package com.obtatra.wfsender.send

import com.obtatra.wfsender.protocol.Ack
import com.obtatra.wfsender.protocol.Command
import com.obtatra.wfsender.protocol.FailureReason
import com.obtatra.wfsender.protocol.SendListener
import com.obtatra.wfsender.protocol.SendResult
import com.obtatra.wfsender.site.Card
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Text log of one send operation: the header lines, the phone and app
 * versions, attempt number, every frame's command, sequence and length, every
 * ACK, failure reason and the wall time per data frame.
 *
 * The lines may be read while the send thread still appends them, so append
 * and snapshot are synchronised on the object.
 */
class SendLog(
    header: List<String>,
    appVersion: String,
    androidVersion: String,
    now: () -> Date = { Date() },
    private val millis: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Optional line written after the version line, above the time; null leaves it out. */
    license: String? = null,
) : SendListener {
    constructor(
        siteName: String,
        card: Card,
        appVersion: String,
        androidVersion: String,
        now: () -> Date = { Date() },
        millis: () -> Long = { System.nanoTime() / 1_000_000 },
        license: String? = null,
    ) : this(
        listOf(
            "Site: $siteName",
            "Card: ${card.label}, ${card.width} × ${card.height}, progam.hds ${card.programSize} bytes",
        ),
        appVersion, androidVersion, now, millis, license,
    )

    private val lines = mutableListOf<String>()

    init {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now())
        add("Masjid Clock $appVersion, Android $androidVersion")
        if (license != null) add(license)
        add("Time: $stamp")
        header.forEach(::add)
    }
    private var firstSent: Long? = null
    private var dataStart: Long? = null
    private var lastAck: Long? = null
    private var dataEnd: Long? = null
    private var dataFrames = 0

    // All timing state is reset, so the duration line covers only the last attempt.
    override fun onAttemptStarted(attempt: Int, transferId: Int) {
        firstSent = null
        dataStart = null
        lastAck = null
        dataEnd = null
        dataFrames = 0
        add("Attempt $attempt, transfer ID 0x%04x".format(transferId))
    }

    override fun onFrameSent(index: Int, total: Int, frame: ByteArray) {
        // millis defaults to nanoTime, which wall-clock changes do not affect.
        val now = millis()
        if (firstSent == null) firstSent = now
        // Command 3 marks the data frames.
        if ((frame[6].toInt() and 0xFF) == Command.DATA && dataStart == null) dataStart = now
        add(
            "  sent $index/$total: command 0x%02x, sequence %d, %d bytes".format(
                frame[6].toInt() and 0xFF,
                frame[26].toInt() and 0xFF,
                frame.size,
            ),
        )
    }

    override fun onAck(ack: Ack) {
        val now = millis()
        lastAck = now
        if (ack.command == Command.DATA) {
            dataEnd = now
            dataFrames++
        }
        add("  ACK: command 0x%02x, status 0x%02x".format(ack.command, ack.status))
    }

    override fun onAttemptFailed(attempt: Int, error: String) {
        add("  attempt $attempt failed: $error")
    }

    override fun onResend(command: Int) {
        add("  no ACK in time for command 0x%02x: sent again".format(command))
    }

    /** A free line appended into the log (e.g. the clock result after a send). */
    fun note(text: String) = add(text)

    /** The closing summary lines; call once the send has finished. */
    fun finish(result: SendResult) {
        // If no frame was ever sent, there is no duration line.
        duration()?.let(::add)
        add(
            when (result) {
                SendResult.Success -> "Result: SUCCESS"
                is SendResult.Failed -> "Result: FAILED (${result.reason}) ${result.detail}"
            },
        )
    }

    private fun duration(): String? {
        val start = firstSent ?: return null
        // Without any ACK, the span runs up to the moment finish is called.
        val end = lastAck ?: millis()
        // Locale.US keeps the decimal point independent of the phone language.
        var line = "Duration: %.1f s".format(Locale.US, (end - start) / 1000.0)
        val dStart = dataStart
        val dEnd = dataEnd
        if (dStart != null && dEnd != null && dataFrames > 0) {
            // The span runs from the first data frame sent to the last data ACK. E.g. 50 data ACKs
            // from 1000 to 3500 ms give "2.50 s, 50.0 ms for each data frame".
            line = "%s, %d data frames in %.2f s, %.1f ms for each data frame".format(
                Locale.US,
                line,
                dataFrames,
                (dEnd - dStart) / 1000.0,
                (dEnd - dStart).toDouble() / dataFrames,
            )
        }
        return line
    }

    @Synchronized
    fun text(): String = lines.joinToString("\n")

    @Synchronized
    private fun add(line: String) {
        lines += line
    }

    companion object {
        /**
         * Minute precision only, so two logs in the same minute get the same name.
         */
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.ROOT)

        /** Standard log file name: mc-logs-<date>-<time>.log. */
        fun fileName(at: LocalDateTime): String = "mc-logs-${at.format(STAMP)}.log"
    }
}
