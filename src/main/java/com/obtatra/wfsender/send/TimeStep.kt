/*
 * Models the set-time action as four states, two of which carry the message to show.
 */
package com.obtatra.wfsender.send

/** Where the set-time action of a send screen stands. */
sealed interface TimeStep {
    /** Not tried yet, or the display was lost since. */
    data object Pending : TimeStep
    data object Busy : TimeStep
    data class Set(val message: String) : TimeStep
    data class Failed(val message: String) : TimeStep
}
