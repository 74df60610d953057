package com.obtatra.wfsender.display

/** What is shown about the connected display. */
data class ConnectedCard(val title: String, val warning: Boolean)
