package com.obtatra.wfsender.notify

import com.obtatra.wfsender.display.DisplayTab

/** How many days before a program ends each tab is notified. */
class NoticeSettings(
    private val read: (key: String) -> String?,
    private val write: (key: String, value: String) -> Unit,
) {
    /**
     * A missing, non-numeric or out-of-range value falls back to the tab default. getValue throws
     * for a tab with no default.
     */
    fun days(tab: DisplayTab): Int =
        read(key(tab))?.let { parseDays(it) } ?: DEFAULTS.getValue(tab)

    fun setDays(tab: DisplayTab, days: Int) = write(key(tab), days.toString())

    private fun key(tab: DisplayTab) = "days.${tab.name}"

    companion object {
        /**
         * This bounds both the choices and parseDays. Its regex allows at most two digits and no
         * sign, so toInt cannot fail, and "07" reads as 7.
         */
        const val MAX_DAYS = 15

        val CHOICES: List<Int> = (0..MAX_DAYS).toList()

        val DEFAULTS: Map<DisplayTab, Int> = mapOf(
            DisplayTab.BANGLA to 1,
            DisplayTab.HIJRI to 2,
            DisplayTab.WAQT to 7,
        )

        /** The label of a tab's notice-days field. */
        fun label(tab: DisplayTab): String = "${tab.label} program"

        fun label(days: Int): String =
            if (days == 0) "Off" else "Before $days day${if (days == 1) "" else "s"}"

        /** Null for anything that is not a number from 0 to [MAX_DAYS]. */
        fun parseDays(text: String): Int? =
            text.takeIf { it.matches(Regex("^[0-9]{1,2}$")) }
                ?.toInt()
                ?.takeIf { it <= MAX_DAYS }
    }
}
