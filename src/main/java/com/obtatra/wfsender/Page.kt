package com.obtatra.wfsender

/**
 * The top-level pages. The tabs are the four displays; the other pages are reached from the
 * top bar's `⋯` menu.
 *
 * Send, Create and Time nest one level deeper, under Utils.
 */
enum class Page(val isTab: Boolean) {
    CLOCK(true),
    BANGLA(true),
    HIJRI(true),
    WAQT(true),
    /**
     * Non-tab pages are never restored at startup.
     */
    UTILS(false), SEND(false), CREATE(false), TIME(false),
    SETTINGS(false),
    // Reached from Settings, not from the main `⋯` menu.
    TABLE(false), ABOUT(false);

    /** The page one level up, when this is a nested sub-page. */
    val parent: Page?
        get() = when (this) {
            in UTILS_ITEMS -> UTILS
            // ABOUT gets no parent, since it is also a main-menu entry.
            TABLE -> SETTINGS
            else -> null
        }

    /**
     * start() accepts only a saved tab name that matches exactly; null, unknown and non-tab names
     * all give CLOCK.
     */
    companion object {
        /** The main `⋯` menu's destinations, in order — Utilities leads to the Utils sub-page. */
        val MENU = listOf(UTILS, SETTINGS, ABOUT)

        /** The Utilities sub-page's destinations, in order. */
        val UTILS_ITEMS = listOf(SEND, CREATE, TIME)

        /** The startup page: the saved tab when it names one, otherwise [CLOCK]. */
        fun start(saved: String?): Page =
            saved?.let { name -> entries.firstOrNull { it.isTab && it.name == name } } ?: CLOCK
    }
}
