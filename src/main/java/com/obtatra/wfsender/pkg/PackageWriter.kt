package com.obtatra.wfsender.pkg

import com.obtatra.wfsender.protocol.HdsExport
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes the .hdpkg zip: screen.hds and progam.hds. Closing the zip also
 * closes `out`.
 */
object PackageWriter {

    fun write(export: HdsExport, out: OutputStream) {
        // `use` closes the zip even when a write throws, which also closes `out`.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(HdsExport.SCREEN_FILE))
            zip.write(export.screen)
            zip.closeEntry()

            zip.putNextEntry(ZipEntry(HdsExport.PROGRAM_FILE))
            zip.write(export.program)
            zip.closeEntry()
        }
    }
}
