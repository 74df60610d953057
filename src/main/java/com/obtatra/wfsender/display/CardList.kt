package com.obtatra.wfsender.display

/**
 * The list of known cards: one line per card, "name<TAB>tab".
 */
class CardList(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    /** The tab a card brings, or null when it is not known yet. */
    fun tabOf(cardName: String?): DisplayTab? {
        if (cardName.isNullOrBlank()) return null
        return entries()[cardName]
    }

    /**
     * The tab the Wi-Fi name answers: the exact name first, else the longest known name of at
     * least [MIN_END] characters that the SSID ends with.
     */
    fun tabOfWifi(ssid: String): DisplayTab? {
        val entries = entries()
        // An exact match wins even over a longer suffix.
        entries[ssid]?.let { return it }
        // Suffixes shorter than MIN_END are ignored. A known "Clock1" matches the SSID
        // "HallClock1".
        return entries.entries
            .filter { it.key.length >= MIN_END && ssid.endsWith(it.key) }
            .maxByOrNull { it.key.length }
            ?.value
    }

    /** Remember what a card brought, so the next visit finds it without asking. */
    fun remember(cardName: String?, tab: DisplayTab) {
        if (cardName.isNullOrBlank()) return
        val entries = entries().toMutableMap()
        entries[cardName] = tab
        // The whole list is rewritten, and an existing name gets its tab replaced rather than
        // duplicated.
        write(entries.entries.joinToString("\n") { "${it.key}\t${it.value.name}" })
    }

    private fun entries(): Map<String, DisplayTab> {
        val entries = mutableMapOf<String, DisplayTab>()
        // A null read counts as an empty list. Lines without exactly one tab, with a blank name or
        // with an unknown tab name are skipped.
        for (line in (read().orEmpty()).lines()) {
            val parts = line.split('\t')
            if (parts.size != 2 || parts[0].isBlank()) continue
            val tab = DisplayTab.entries.firstOrNull { it.name == parts[1] } ?: continue
            entries[parts[0]] = tab
        }
        return entries
    }

    private companion object {
        /** The shortest suffix trusted on its own. */
        const val MIN_END = 6
    }
}

/**
 * The card shown for the connected display: titled by the tab it is known to bring, with a
 * warning when that is not the picked tab. An unknown display gets no warning.
 */
fun connectedCard(tab: DisplayTab, known: DisplayTab?): ConnectedCard =
    if (known == null) {
        ConnectedCard("Display connected", warning = false)
    } else {
        // The title names the known tab, and the warning is raised only when it differs from the
        // picked one.
        ConnectedCard("${known.label} display connected", warning = known != tab)
    }
