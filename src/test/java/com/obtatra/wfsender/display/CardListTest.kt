/*
 * Tests CardList, which stores remembered card names with their tabs through a read and a write
 * function, here backed by one nullable string. The tests check exact and Wi-Fi-name matching, a
 * name remembered again, the connected-card text and warning, and how nearbyDisplays orders and
 * merges the networks seen.
 */
package com.obtatra.wfsender.display

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CardListTest {
    private var stored: String? = null
    private val list = CardList(read = { stored }, write = { stored = it })

    @Test
    fun aFoundCardIsMatchedToItsTab() {
        list.remember("WF5_A91C3F", DisplayTab.HIJRI)
        list.remember("Clock1", DisplayTab.CLOCK)
        // Remembering a name again replaces its tab, so WF5_A91C3F now belongs to Waqt.
        list.remember("WF5_A91C3F", DisplayTab.WAQT)
        assertEquals(DisplayTab.WAQT, list.tabOf("WF5_A91C3F"))
        // A display known for another tab is shown with a warning.
        assertEquals(ConnectedCard("Waqt display connected", warning = true), connectedCard(DisplayTab.CLOCK, list.tabOf("WF5_A91C3F")))
        // A Wi-Fi name matches by its end, with at least six characters of it.
        assertEquals(DisplayTab.CLOCK, list.tabOfWifi("HallClock1"))
        list.remember("Desk", DisplayTab.BANGLA)
        assertNull(list.tabOfWifi("BigDesk"))
        assertNull(list.tabOf(null))
    }

    @Test
    fun nearbyDisplaysPutThisTabFirstThenTheStrongest() {
        list.remember("WF5_B", DisplayTab.BANGLA)
        val seen = listOf(WifiSeen("Home", -40), WifiSeen("WF5_A", -50), WifiSeen("WF5_B", -80), WifiSeen("WF5_A", -45), WifiSeen("WF5_C", -70))
        val nearby = nearbyDisplays(seen, DisplayTab.BANGLA, list::tabOfWifi)
        // The name known for this tab comes first, then the rest by signal strength; each name
        // appears once, and "Home" is left out.
        assertEquals(listOf("WF5_B", "WF5_A", "WF5_C"), nearby.map { it.name })
        // Of the two readings of WF5_A, the stronger one, -45, is kept.
        assertEquals(-45, nearby[1].level)
        assertEquals("Unknown display", nearby[1].title)
    }
}
