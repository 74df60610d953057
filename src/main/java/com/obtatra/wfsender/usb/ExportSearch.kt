package com.obtatra.wfsender.usb

import java.io.File

/** Result of one [ExportFinder.find] pass over the given roots. */
sealed interface ExportSearch {
    data class Found(val found: FoundExport) : ExportSearch
    data object None : ExportSearch
    /**
     * Nothing was read from this root; its two files together exceed maxBytes.
     */
    data class TooLarge(val root: File) : ExportSearch
}
