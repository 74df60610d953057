package com.obtatra.wfsender.bangla

/** Messages shown for the Bangla calendar. */
object BanglaText {
    /**
     * Matches the program ranges, which start at 00:00 and end at 23:59:59.
     */
    const val CHANGE_TIME = "The date changes every day at 00:00."
    const val YEAR_ERROR = "Enter the Bangla year, for example 1432."

    /** [currentYear] is the Bangla year today falls in. */
    fun yearWarning(currentYear: Int): String = "Check the year: today is in $currentYear."
}
