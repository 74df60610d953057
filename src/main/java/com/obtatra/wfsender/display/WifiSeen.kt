package com.obtatra.wfsender.display

/** Signal strength seen for one scanned network name. */
data class WifiSeen(
    /** Network name (SSID). */
    val ssid: String,
    /** RSSI in dBm - the scale signalText and signalBars expect. */
    val level: Int,
)
