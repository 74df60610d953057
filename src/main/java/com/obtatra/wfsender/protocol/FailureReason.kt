package com.obtatra.wfsender.protocol

/** Why a push failed. */
enum class FailureReason {
    /** Connect or I/O failed on every attempt. */
    NETWORK,
    /** The network went away during the send. */
    NETWORK_LOST,
    /** The card answered with a non-zero ACK status. */
    REJECTED,
    /** The card answered with an unusable reply. */
    UNEXPECTED_REPLY,
    /** The export files themselves are invalid. */
    INVALID_EXPORT,
    /** The card closed the connection at the start packet. */
    SAFE_REQUIRED,
    /** No card answered the discover request. */
    NO_DISCOVER_ANSWER,
}
