package com.obtatra.wfsender.site

import java.io.File

/**
 * One display folder: a single clock's `screen.hds` + `progam.hds`.
 */
data class Card(
    /** The folder's path relative to the site root, or the site name when the folder is the root itself. */
    val label: String,
    val dir: File,
    val width: Int,
    val height: Int,
    /** Size of the program in bytes. */
    val programSize: Int,
)
