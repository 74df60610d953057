/*
 * Three lower-half options, each pairing a capitalized label with lowercase text for logs.
 */
package com.obtatra.wfsender.hijri

enum class LowerHalf(val label: String, val logText: String) {
    LINE("Divider line", "divider line"),
    TEMPERATURE("Outside temperature", "outside temperature"),
    NOTHING("Nothing", "nothing"),
}
