package com.obtatra.wfsender.display

/** Wifi name of a display card, e.g. "WF5_A91C3F". */
private val CARD_WIFI = Regex("""^WF\d_\S+$""")

/**
 * Filter scanned networks to display cards and match each to a tab.
 * Sorted: this tab first, then other tabs, then unknown; strongest first.
 */
fun nearbyDisplays(
    seen: List<WifiSeen>,
    tab: DisplayTab,
    tabOf: (String) -> DisplayTab?,
): List<NearbyDisplay> = seen
    .filter { CARD_WIFI.matches(it.ssid) }
    .groupBy { it.ssid }
    .map { (ssid, polls) ->
        val cardTab = tabOf(ssid)
        // Repeated scan results for one name merge into one entry that keeps the strongest
        // reading.
        NearbyDisplay(
            name = ssid,
            level = polls.maxOf { it.level },
            tab = cardTab,
            forThisTab = cardTab == tab,
        )
    }
    .sortedWith(
        compareBy<NearbyDisplay> {
            // Rank 0 is this tab, 1 is another known tab, 2 is unknown. Ties sort by negated
            // level, so -50 comes before -70.
            when {
                it.forThisTab -> 0
                it.tab != null -> 1
                else -> 2
            }
        }.thenBy { -it.level },
    )

/** Name of the connected wifi, or null if not connected. */
fun connectedWifiName(raw: String?): String? {
    // Surrounding quotes are stripped, and "<unknown ssid>" or a blank name counts as not
    // connected.
    val name = raw?.removeSurrounding("\"")
    return name?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
}

/** Human signal strength label for an RSSI level. */
fun signalText(level: Int): String = when {
    // These thresholds match signalBars, so -70 dBm shows "medium signal" and 2 bars.
    level >= -60 -> "strong signal"
    level >= -75 -> "medium signal"
    else -> "weak signal"
}

/**
 * One-line wifi scan summary: network and card counts, up to six distinct
 * names and whether location is on.
 */
fun scanSummary(seen: List<WifiSeen>, cards: Int, locationOn: Boolean): String {
    // Empty names become "<hidden>" before distinct, so all hidden networks list once.
    val names = seen.map { it.ssid.ifEmpty { "<hidden>" } }.distinct()
    // Exactly six names show in full. Seven or more show the first six plus "…".
    val shown = if (names.size > 6) names.take(6) + "…" else names
    val namesPart = if (shown.isEmpty()) "" else " Names: ${shown.joinToString(", ")}."
    return "Scan: ${seen.size} networks, $cards cards.$namesPart Location: ${if (locationOn) "on" else "off"}"
}

/** Signal bars (1-3) for an RSSI level. */
fun signalBars(level: Int): Int = when {
    level >= -60 -> 3
    level >= -75 -> 2
    else -> 1
}
