package com.obtatra.wfsender.display

/** The displays a card can bring. */
enum class DisplayTab(val label: String) {
    /**
     * CardList stores these by name, so renaming one drops saved entries for it.
     */
    CLOCK("Clock"),
    BANGLA("Bangla"),
    HIJRI("Hijri"),
    WAQT("Waqt"),
}
