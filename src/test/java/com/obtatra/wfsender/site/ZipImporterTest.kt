/*
 * Tests ZipImporter with packages built in memory. A package written by PackageWriter must import
 * as a site named after the package file, with exactly one card, and load must read the same site
 * back from its folder. Hand-made ZIPs with absolute, drive-letter or parent paths, or with two
 * card folders, must throw ImportException.
 */
package com.obtatra.wfsender.site

import com.obtatra.wfsender.clock.ClockM5
import com.obtatra.wfsender.pkg.PackageWriter
import com.obtatra.wfsender.protocol.HdsExport
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipImporterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val siteDir get() = File(tmp.root, "site")

    /**
     * Writes each pair as an entry, in order. The bytes are taken only after use has closed the
     * ZipOutputStream, which is what finishes the archive.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
    }.toByteArray()

    @Test
    fun aPackageImportsIntoASiteWithItsCard() {
        val out = ByteArrayOutputStream()
        PackageWriter.write(HdsExport(ClockM5.screen, ClockM5.program), out)
        val site = ZipImporter().import(out.toByteArray().inputStream(), "Friday.HDPKG", siteDir)
        assertEquals(Site("Friday", listOf(Card("Friday", siteDir, 384, 64, ClockM5.program.size))), site)
        assertEquals(site, ZipImporter.load(siteDir))
    }

    @Test
    fun unsafeOrWrongPackagesAreRefused() {
        for (path in listOf("C:/screen.hds", "d:screen.hds", "../screen.hds", "/screen.hds")) {
            val e = assertThrows(ImportException::class.java) {
                ZipImporter().import(zip(path to ClockM5.screen).inputStream(), "a.hdpkg", siteDir)
            }
            // The path is passed as the assertion message, so a failure names the entry that got
            // through.
            assertTrue(path, e.message!!.startsWith("The ZIP file contains an unsafe path"))
        }
        val twoCards = zip("a/screen.hds" to ClockM5.screen, "a/progam.hds" to ClockM5.program,
            "b/screen.hds" to ClockM5.screen, "b/progam.hds" to ClockM5.program)
        // Two card folders are refused whether the file name ends in .hdpkg or .zip.
        assertThrows(ImportException::class.java) { ZipImporter().import(twoCards.inputStream(), "a.hdpkg", siteDir) }
        assertThrows(ImportException::class.java) { ZipImporter().import(twoCards.inputStream(), "a.zip", siteDir) }
    }
}
