package com.obtatra.wfsender.protocol

/**
 * The fallback chain: the safe form first, the normal form afterwards.
 *
 * The switch to the normal form happens only when the card did not answer the
 * discover request of the safe form ([FailureReason.NO_DISCOVER_ANSWER]).
 *
 * If the normal form is then refused at the start packet
 * ([FailureReason.SAFE_REQUIRED]), the safe form is tried once more.
 */
class ProgramSender(
    private val safe: SafeSender,
    private val normal: CardSender,
    private val note: (String) -> Unit = {},
) {
    fun send(export: HdsExport, listener: SendListener = object : SendListener {}): SendResult {
        val outcome = safe.send(export, listener)
        // Success and every other failure of the safe form end here; only a card silent at
        // discover reaches the normal form.
        if (outcome !is SendResult.Failed || outcome.reason != FailureReason.NO_DISCOVER_ANSWER) return outcome

        note("The card did not answer the safe form (UDP). The normal form (TCP).")
        val fallback = normal.send(export, listener)
        if (fallback is SendResult.Failed && fallback.reason == FailureReason.SAFE_REQUIRED) {
            note("The card refused the normal form at the start packet. Safe form again.")
            // This result is returned whatever it is, so one call makes at most three sends.
            return safe.send(export, listener)
        }
        return fallback
    }
}
