package com.obtatra.wfsender.display

/**
 * A display found nearby.
 */
data class NearbyDisplay(
    val name: String,
    val level: Int,
    /** The tab this display brings, or null when it is not known. */
    val tab: DisplayTab?,
    val forThisTab: Boolean,
) {
    /**
     * A null tab gives "Unknown display"; otherwise the tab's label names it.
     */
    val title: String
        get() = tab?.let { "${it.label} display" } ?: "Unknown display"
}
