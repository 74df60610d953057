package com.obtatra.wfsender.site

/** One imported site: a ZIP file holding a single display's program. */
data class Site(
    val name: String,
    /** The display card(s) in the ZIP file. */
    val cards: List<Card>,
)
