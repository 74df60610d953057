@file:JvmName("CardListKt")

package com.obtatra.wfsender.display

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
