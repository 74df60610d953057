package com.obtatra.wfsender.usb

import com.obtatra.wfsender.protocol.HdsExport
import com.obtatra.wfsender.protocol.InvalidExportException
import java.io.File
import java.io.IOException

object ExportFinder {
    /** Default ceiling on the combined size of `screen.hds` + `progam.hds`. */
    const val DEFAULT_MAX_BYTES: Long = 20L * 1024L * 1024L

    /**
     * Scan a set of volume roots for an export. Each root is checked for the two fixed-name files;
     * the first root that does not yield [ExportSearch.None] ends the search.
     * Pass [previous] to skip re-reading a set that has not changed.
     */
    fun find(
        roots: List<File>,
        maxBytes: Long = DEFAULT_MAX_BYTES,
        previous: FoundExport? = null,
    ): ExportSearch {
        for (root in roots) {
            val outcome = search(root, maxBytes, previous)
            // TooLarge also ends the search, so later roots are not checked.
            if (outcome != ExportSearch.None) return outcome
        }
        return ExportSearch.None
    }

    private fun search(
        root: File,
        maxBytes: Long,
        previous: FoundExport?,
    ): ExportSearch {
        // A null listing, from an unreadable root or one that is not a directory, counts as no
        // export.
        val files = root.listFiles() ?: return ExportSearch.None
        val screen = files.firstOrNull { it.isFile && it.name.equals(HdsExport.SCREEN_FILE, true) }
            ?: return ExportSearch.None
        val program = files.firstOrNull { it.isFile && it.name.equals(HdsExport.PROGRAM_FILE, true) }
            ?: return ExportSearch.None

        // The size check runs before any read, so oversized files are never loaded. It also runs
        // before the reuse check below.
        if (screen.length() + program.length() > maxBytes) return ExportSearch.TooLarge(root)

        val fingerprint = listOf(
            screen.length(), screen.lastModified(),
            program.length(), program.lastModified(),
        )
        // Reuse only if both files keep the same size and mtime under the same root. Any change
        // forces a fresh read and parse.
        previous?.takeIf { it.root == root && it.fingerprint == fingerprint }?.let {
            return ExportSearch.Found(it)
        }

        return try {
            ExportSearch.Found(FoundExport(root, HdsExport(screen.readBytes(), program.readBytes()), fingerprint))
        } catch (_: InvalidExportException) {
            ExportSearch.None
        } catch (_: IOException) {
            // A file that cannot be read is treated as no export.
            ExportSearch.None
        }
    }
}
