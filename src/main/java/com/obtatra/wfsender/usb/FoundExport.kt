package com.obtatra.wfsender.usb

import com.obtatra.wfsender.protocol.HdsExport
import java.io.File

/**
 * A parsed clock export located on a mounted volume.
 *
 * @param fingerprint `[screenSize, screenMtime, programSize, programMtime]`; lets the scanner skip
 *   re-reading a set of files that has not changed since the last pass.
 */
data class FoundExport(
    val root: File,
    val export: HdsExport,
    val fingerprint: List<Long>,
)
