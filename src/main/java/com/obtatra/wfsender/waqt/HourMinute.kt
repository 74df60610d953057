package com.obtatra.wfsender.waqt

import java.util.Locale

/** A clock time; [text] renders it as "h:mm", left-padded with spaces to five characters. */
data class HourMinute(val hour: Int, val minute: Int) {
    /**
     * Locale.ROOT keeps ASCII digits; 9:05 renders as " 9:05", 12:30 as "12:30".
     */
    fun text(): String = "%d:%02d".format(Locale.ROOT, hour, minute).padStart(5)
}
