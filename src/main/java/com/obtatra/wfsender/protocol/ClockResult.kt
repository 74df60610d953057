/*
 * Result type where Success carries the card's name and Failed carries a ClockFailure reason plus
 * an optional status.
 */
package com.obtatra.wfsender.protocol

sealed class ClockResult {
    data class Success(val cardName: String) : ClockResult()
    data class Failed(val reason: ClockFailure, val status: Int?) : ClockResult()
}
