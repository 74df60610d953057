package com.obtatra.wfsender.protocol

/** Result of sending one program to the card. */
sealed class SendResult {
    /** The card acknowledged every frame of the transfer. */
    object Success : SendResult()
    /**
     * status is the card's nonzero acknowledgement status for REJECTED from SafeSender; its other
     * failures leave it null.
     */
    data class Failed(val reason: FailureReason, val status: Int?, val detail: String) : SendResult()
}
