/*
 * Unpacks an uploaded display package into a staging directory next to the site folder, keeping
 * only the screen and program files, then checks that exactly one valid display folder came out.
 * Only then does it replace the site folder with the staging directory and write the site name
 * beside it. The scan step builds the Site from whatever folders hold those files. It is shared by
 * import and by load, which rebuilds a stored site later.
 */
package com.obtatra.wfsender.site

import com.obtatra.wfsender.pkg.PackageName
import com.obtatra.wfsender.protocol.HdsExport
import com.obtatra.wfsender.protocol.InvalidExportException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Imports one display package (a ZIP file) as one site.
 *
 * Only `screen.hds` and `progam.hds` entries are extracted; anything else
 * does not reach storage. A package must hold exactly one display folder.
 *
 * Safety: every entry path is checked, the uncompressed size is capped, and
 * the archive is extracted into a staging directory which only replaces the
 * site after its contents have been verified.
 */
class ZipImporter(
    private val maxUnpackedBytes: Long = MAX_UNPACKED_BYTES,
) {
    /** Import [zip] into [siteDir], naming the site from [zipName]. */
    fun import(zip: InputStream, zipName: String, siteDir: File): Site {
        if (!PackageName.hasExtension(zipName)) {
            throw ImportException(NOT_PACKAGE)
        }
        val name = siteName(zipName)

        // The staging directory is cleared first so that leftovers from an earlier interrupted
        // import cannot mix into this one.
        val staging = File(siteDir.parentFile, siteDir.name + ".tmp")
        staging.deleteRecursively()
        staging.mkdirs()

        try {
            try {
                // ZipInputStream reports entry names it cannot decode as IllegalArgumentException,
                // which is why that exception gets its own message here.
                unpack(zip, staging)
            } catch (e: IOException) {
                throw ImportException("Could not read the ZIP file. Ask the sender for a new file.")
            } catch (e: IllegalArgumentException) {
                throw ImportException(
                    "The ZIP file has folder names that the app cannot read. " +
                        "Ask the sender to use only English letters and numbers in folder names.",
                )
            }

            // Each card folder is checked through HdsExport. A bad folder aborts the import with
            // an ImportException before the old site is touched.
            val site = scan(staging, name)
            if (site.cards.isEmpty()) {
                throw ImportException(
                    "The ZIP file has no display folders. Each folder must contain screen.hds and progam.hds.",
                )
            }
            if (site.cards.size > 1) {
                throw ImportException(
                    "The ZIP file contains more than 1 display. Each ZIP file must contain the program of 1 display.",
                )
            }

            // Swap in only after everything validated.
            siteDir.deleteRecursively()
            // renameTo signals failure by returning false rather than throwing. At this point the
            // old site has already been deleted.
            if (!staging.renameTo(siteDir)) {
                throw ImportException("Could not save the files on the phone.")
            }
            // The name file is what load looks for, so a folder without it is treated as never
            // imported.
            File(siteDir, NAME_FILE).writeText(name)
            // The folder is scanned again so that each Card.dir points under siteDir rather than
            // at the removed staging path.
            return scan(siteDir, name)
        } finally {
            // After a successful rename the staging path no longer exists, so this only cleans up
            // after failures.
            staging.deleteRecursively()
        }
    }

    private fun unpack(zip: InputStream, target: File) {
        val buffer = ByteArray(8_192)
        // The total counts bytes written across all kept entries together. Skipped entries are
        // never read and do not count.
        var total = 0L
        ZipInputStream(zip).use { stream ->
            while (true) {
                val entry = stream.nextEntry ?: break
                // Backslashes are turned into slashes before the safety check, so Windows-style
                // paths are checked the same way.
                val entryName = entry.name.replace('\\', '/')
                if (isUnsafe(entryName)) {
                    throw ImportException("The ZIP file contains an unsafe path: ${entry.name}")
                }
                if (entry.isDirectory) continue
                val parts = entryName.split('/').filter { it.isNotEmpty() }
                // Entries under __MACOSX, and files starting with "._", are macOS archive
                // metadata.
                if (parts.isEmpty() || "__MACOSX" in parts) continue
                val requestedName = parts.last()
                if (requestedName.startsWith("._")) continue
                // The name is lowercased before it is compared, and the file is written under the
                // constant's spelling. Any other file name skips the entry.
                val actualName = when (requestedName.lowercase(Locale.ROOT)) {
                    HdsExport.SCREEN_FILE -> HdsExport.SCREEN_FILE
                    HdsExport.PROGRAM_FILE -> HdsExport.PROGRAM_FILE
                    else -> continue
                }

                var dir = target
                // Empty segments were already dropped, so "a//b/screen.hds" lands in a/b.
                for (part in parts.dropLast(1)) dir = File(dir, part)
                dir.mkdirs()
                val out = File(dir, actualName)
                FileOutputStream(out).use { sink ->
                    while (true) {
                        val n = stream.read(buffer)
                        if (n < 0) break
                        total += n
                        // The check runs before the write, so the bytes that cross the limit never
                        // reach disk.
                        if (total > maxUnpackedBytes) {
                            throw ImportException(
                                "The ZIP file is too large. The maximum is 20 MB.",
                            )
                        }
                        sink.write(buffer, 0, n)
                    }
                }
            }
        }
    }

    /**
     * Rejects absolute paths, drive prefixes such as "C:x" and any ".." segment. A name like
     * "a..b" is still allowed.
     */
    private fun isUnsafe(path: String): Boolean {
        if (path.startsWith("/")) return true
        if (path.contains(DRIVE)) return true
        return path.split('/').any { it == ".." }
    }

    companion object {
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        const val MAX_UNPACKED_BYTES = 20L * 1024 * 1024
        private const val NAME_FILE = ".site-name"
        const val NOT_PACKAGE =
            "This file is not a display package. Use a file that ends with .hdpkg."
        private val DRIVE = Regex("^[A-Za-z]:")

        /**
         * Load a previously imported site from [siteDir]; null when
         * nothing has been imported or the stored files cannot be read as a site.
         */
        fun load(siteDir: File): Site? {
            val nameFile = File(siteDir, NAME_FILE)
            if (!nameFile.isFile) return null
            return try {
                scan(siteDir, nameFile.readText())
            } catch (_: ImportException) {
                null
            }
        }

        private fun siteName(zipName: String): String =
            PackageName.withoutExtension(zipName.substringAfterLast('/'))

        private fun scan(root: File, siteName: String): Site {
            // walkTopDown includes the root itself, so files at the top of the archive form a card
            // labelled with the site name. Nested folders that both hold files count as separate
            // cards.
            val cards = root.walkTopDown()
                .filter { it.isDirectory && (File(it, HdsExport.SCREEN_FILE).isFile || File(it, HdsExport.PROGRAM_FILE).isFile) }
                .map { cardDir ->
                    val label = cardDir.relativeTo(root).invariantSeparatorsPath.ifEmpty { siteName }
                    val export = try {
                        HdsExport.fromDirectory(cardDir)
                    } catch (e: InvalidExportException) {
                        throw ImportException("The folder '$label' is not a valid HD2020 export: ${e.message}")
                    }
                    Card(label, cardDir, export.width, export.height, export.program.size)
                }
                .sortedBy { it.label }
                .toList()
            return Site(siteName, cards)
        }
    }
}
