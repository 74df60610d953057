package com.obtatra.wfsender.usb

import java.io.File

/** A mounted removable volume: a display name and the on-disk root its files live under. */
data class Volume(val name: String, val root: File)
