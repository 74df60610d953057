package com.obtatra.wfsender.pkg

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Picks a name that is not taken in `dir` — `Name.hdpkg`, then
 * `Name (1).hdpkg` — the way a browser names a file you already have, so a
 * second export never overwrites the first.
 */
object Downloads {

    fun freeFile(dir: File, fileName: String): File {
        val stem = fileName.substringBeforeLast('.')
        // With no dot there is no extension, so `report` becomes `report (1)`; `a.b.hdpkg` keeps
        // the stem `a.b`.
        val ext = if ('.' in fileName) "." + fileName.substringAfterLast('.') else ""
        var candidate = File(dir, fileName)
        var i = 1
        // Counts up from 1 until a name is free.
        while (candidate.exists()) {
            candidate = File(dir, "$stem ($i)$ext")
            i++
        }
        return candidate
    }

    @Throws(IOException::class)
    fun save(dir: File, fileName: String, write: (OutputStream) -> Unit): File {
        // Fails only when the folder is neither present nor creatable.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        val file = freeFile(dir, fileName)
        try {
            FileOutputStream(file).use(write)
        } catch (e: IOException) {
            // a failed write leaves no half-written file behind
            file.delete()
            // Rethrown so the caller still sees why the save failed.
            throw e
        }
        return file
    }
}
