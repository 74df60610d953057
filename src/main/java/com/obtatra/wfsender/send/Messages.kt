/*
 * Turns app states and protocol results into the text the user sees. Fixed messages are constants,
 * while the functions fill in counts, sizes and status codes. forClock and forResult map each
 * failure reason to one message. The madeByApp flag picks whether a rejected or unexpected send
 * tells the user to share the log or to contact the sender of the file.
 */
package com.obtatra.wfsender.send

import com.obtatra.wfsender.protocol.ClockFailure
import com.obtatra.wfsender.protocol.ClockResult
import com.obtatra.wfsender.protocol.FailureReason
import com.obtatra.wfsender.protocol.SendResult
import com.obtatra.wfsender.site.Card

/**
 * Every user-visible message of the app, in normal adult language without
 * technical terms. The protocol layer only names failure reasons; each one is
 * translated here into what happened and what to do next.
 */
object Messages {
    const val NAME_RULE =
        "Use only English letters, numbers, spaces, - and _ (maximum 50 characters)."

    const val NO_SITE = "Load the package (.hdpkg) that you received."
    const val TOO_LARGE =
        "The HD2020 export is larger than 20 MB. The app cannot send a program of this size."
    const val CONNECT_USB =
        "Connect the USB drive with the HD2020 export to the phone. Use a USB OTG adapter."
    const val NO_EXPORT = "The USB drive has no HD2020 export. Use the U-disk export of HD2020."
    const val CREATE_NEEDS_ANDROID_11 =
        "Create needs Android 11 or later. This phone has an older Android version. You can still use Send."
    const val WAIT_FOR_SEND = "Wait until the send is complete. Then open the file again."
    const val ALLOW_ACCESS =
        "Masjid Clock needs access to files to read the USB drive and to save packages."
    const val WIFI_INSTRUCTIONS =
        "Connect the phone to the WiFi of the display in Android settings."
    const val NOT_CONNECTED = "Not connected to WiFi"
    const val NO_DISPLAY = "No display found on this WiFi"
    const val DISPLAY_FOUND = "Display found"
    const val TIME_MANUAL = "The phone time is set by hand. Check that it is correct."
    const val TIME_NO_ANSWER = "The display did not answer. Check the WiFi connection."
    const val SUCCESS = "Done. The display shows the new program."
    const val WEAK_SIGNAL = "The WiFi signal is too weak. Move nearer to the display and try again."
    const val NETWORK_LOST =
        "The phone left the WiFi of the display. Connect again and try again."
    const val UNEXPECTED_REPLY =
        "The display sent an unexpected reply. Contact the person who sent you the file."
    const val INVALID_EXPORT =
        "The program files on the phone are damaged. Open the ZIP file again."
    const val SAVE_FAILED = "Could not save the file. Check that the phone has free space."

    /**
     * The volume name is shown as given, followed by the display size, e.g. "Found on: USB — 128 ×
     * 64 display".
     */
    fun found(volume: String, width: Int, height: Int): String =
        "Found on: $volume — $width × $height display"

    fun saved(fileName: String): String = "Saved: Downloads/$fileName"

    /**
     * Integer division truncates, so 1 of 3 gives "33%" and 2 of 3 gives "66%". A total of zero
     * throws ArithmeticException, so callers need total > 0.
     */
    fun sendPercent(sent: Int, total: Int): String = "${sent * 100 / total}%"

    fun sendItems(sent: Int, total: Int): String = "$sent of $total"

    /** The card name, or the generic label when there is none. */
    fun foundLabel(cardName: String?): String =
        if (cardName.isNullOrEmpty()) DISPLAY_FOUND else cardName

    fun timeSet(time: String): String = "The display clock is set to $time."

    /**
     * %02X pads to two uppercase hex digits, so status 10 prints "0x0A". Values above 0xFF print
     * more digits.
     */
    fun timeRejected(status: Int): String =
        "The display rejected the time (code 0x%02X).".format(status)

    /**
     * Only a REJECTED clock failure shows the display's code. Any other ClockFailure reason shows
     * the no-answer text.
     */
    fun forClock(result: ClockResult, time: String): String = when (result) {
        is ClockResult.Success -> timeSet(time)
        is ClockResult.Failed -> if (result.reason == ClockFailure.REJECTED) {
            // A missing status prints as code 0x00.
            timeRejected(result.status ?: 0)
        } else {
            TIME_NO_ANSWER
        }
    }

    /** The finishing message; the next step depends on who made the package. */
    fun forResult(result: SendResult, madeByApp: Boolean = false): String = when (result) {
        SendResult.Success -> SUCCESS
        is SendResult.Failed -> when (result.reason) {
            // A network failure and no reply to discovery both read as a weak signal, so the user
            // moves nearer before retrying.
            FailureReason.NETWORK,
            FailureReason.NO_DISCOVER_ANSWER, -> WEAK_SIGNAL
            FailureReason.NETWORK_LOST -> NETWORK_LOST
            // The format string ends with a space so the next-step sentence reads as a separate
            // sentence.
            FailureReason.REJECTED ->
                "The display rejected the program (code 0x%02X). ".format(result.status ?: 0) +
                    nextStep(madeByApp)
            // SAFE_REQUIRED is worded the same as an unexpected reply. Only a package made by the
            // app asks for the log.
            FailureReason.UNEXPECTED_REPLY, FailureReason.SAFE_REQUIRED ->
                if (madeByApp) {
                    "The display sent an unexpected reply. ${nextStep(true)}"
                } else {
                    // This constant already ends with the contact sentence, so nextStep is not
                    // added here.
                    UNEXPECTED_REPLY
                }
            FailureReason.INVALID_EXPORT -> INVALID_EXPORT
        }
    }

    /** The next step after the display rejected the program or replied unexpectedly. */
    private fun nextStep(madeByApp: Boolean): String = if (madeByApp) {
        "Tap \"Share log\" and send the log to the developer of the app."
    } else {
        "Contact the person who sent you the file."
    }

    /**
     * Same "width × height" layout as found(), with the card label in place of the volume.
     */
    fun cardRow(card: Card): String =
        "${card.label} — ${card.width} × ${card.height}"
}
