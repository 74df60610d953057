package com.obtatra.wfsender.protocol

/**
 * Sending progress, for the UI.
 *
 * All methods have empty defaults, so a listener overrides only what it needs.
 */
interface SendListener {
    fun onAttemptStarted(attempt: Int, transferId: Int) {}
    /**
     * index counts from 1, since SafeSender passes index + 1.
     */
    fun onFrameSent(index: Int, total: Int, frame: ByteArray) {}
    fun onAck(ack: Ack) {}
    fun onResend(command: Int) {}
    fun onAttemptFailed(attempt: Int, error: String) {}
}
