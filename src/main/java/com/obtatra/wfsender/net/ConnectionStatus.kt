package com.obtatra.wfsender.net

/** Connection-check result. */
enum class ConnectionStatus {
    /** No Wi-Fi network connected. */
    NOT_CONNECTED,

    /** Connected to a network, but no display was found on it. */
    NO_DISPLAY,

    /** A display was found on the current network. */
    DISPLAY_FOUND,
}
