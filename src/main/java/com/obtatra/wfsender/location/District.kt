package com.obtatra.wfsender.location

/**
 * A Bangladesh district with its sunrise/sunset difference versus Dhaka in
 * minutes: positive = later than Dhaka, negative = earlier, zero = the same.
 */
data class District(val name: String, val sunrise: Int, val sunset: Int) {

    /**
     * Caption describing the offsets: each one reads as "N minute(s) later than
     * Dhaka", "N minute(s) earlier than Dhaka" or "the same as Dhaka". Dhaka
     * itself gets a fixed caption instead.
     */
    val offsetText: String
        get() = if (this == Districts.DHAKA) {
            "The Islamic Foundation times for Dhaka."
        } else {
            "Sunrise: ${difference(sunrise)}. Sunset and Maghrib: ${difference(sunset)}."
        }

    /**
     * The sign picks the wording and abs gives the number: -3 gives "3 minutes earlier than
     * Dhaka", 1 gives "1 minute later than Dhaka", 0 gives "the same as Dhaka".
     */
    private fun difference(minutes: Int): String {
        val abs = kotlin.math.abs(minutes)
        // Only exactly one takes the singular, so 0 never reaches this branch's output.
        val unit = if (abs == 1) "minute" else "minutes"
        return when {
            minutes > 0 -> "$abs $unit later than Dhaka"
            minutes < 0 -> "$abs $unit earlier than Dhaka"
            else -> "the same as Dhaka"
        }
    }
}
