/*
 * Runs the path from export files to imported package in one test: a temporary folder named usb
 * holds the two export files, ExportFinder finds them after passing an empty folder,
 * Downloads.save writes a package through PackageWriter, and ZipImporter reads it back into a site
 * whose single card has the program's size.
 */
package com.obtatra.wfsender.pkg

import com.obtatra.wfsender.clock.ClockM5
import com.obtatra.wfsender.site.ZipImporter
import com.obtatra.wfsender.usb.ExportFinder
import com.obtatra.wfsender.usb.ExportSearch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CreatePackageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun theExportOnADriveBecomesAPackageThatImports() {
        val drive = tmp.newFolder("usb")
        File(drive, "SCREEN.HDS").writeBytes(ClockM5.screen)
        File(drive, "progam.hds").writeBytes(ClockM5.program)
        val found = (ExportFinder.find(listOf(tmp.newFolder("empty"), drive)) as ExportSearch.Found).found
        // clean and fileName together turn " Friday .HDPKG " into Friday.hdpkg, as the saved names
        // show; clean gives null for "../x", as the last line checks.
        val name = PackageName.clean(" Friday .HDPKG ")!!
        val downloads = File(tmp.root, "Download")
        // Saving the same name twice keeps both files, because the second save gets the suffix "
        // (1)" and does not overwrite the first.
        val saved = (1..2).map { Downloads.save(downloads, PackageName.fileName(name)) { PackageWriter.write(found.export, it) } }
        assertEquals(listOf("Friday.hdpkg", "Friday (1).hdpkg"), saved.map { it.name })
        val site = ZipImporter().import(saved[1].inputStream(), saved[1].name, File(tmp.root, "site"))
        assertEquals(ClockM5.program.size, site.cards.single().programSize)
        assertTrue(ExportFinder.find(listOf(drive), maxBytes = 100) is ExportSearch.TooLarge)
        assertEquals(null, PackageName.clean("../x"))
    }
}
