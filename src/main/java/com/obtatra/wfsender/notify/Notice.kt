package com.obtatra.wfsender.notify

/** The title and text of one end-of-program notification. */
data class Notice(val title: String, val text: String)
