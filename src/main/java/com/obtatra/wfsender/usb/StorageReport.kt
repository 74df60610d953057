/*
 * Builds a multi-line diagnostic text from the app and device header, the all-files grant, and
 * each volume's flags, directory and file listing. It ends with listings of /storage and its
 * entries. Caught failures are written into the text instead of thrown.
 */
package com.obtatra.wfsender.usb

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import java.io.File

/**
 * A plain-text snapshot of what the OS exposes to this app: every storage volume and the first
 * files directly under each `/storage/<name>` entry, for diagnosing a failing USB read.
 */
object StorageReport {

    fun make(context: Context, appVersion: String): String {
        val out = mutableListOf<String>()
        out += "Masjid Clock $appVersion, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}"
        out += "All files access: ${StorageAccess.granted(context)}"

        // If the volume query throws, the error is recorded and the report goes on with zero
        // volumes.
        val volumes = try {
            context.getSystemService(StorageManager::class.java).storageVolumes
        } catch (e: Exception) {
            out += "storageVolumes failed: $e"
            emptyList()
        }
        out += "Volumes: ${volumes.size}"

        volumes.forEachIndexed { i, volume ->
            out += "[$i] ${safe { volume.getDescription(context) }}"
            out += "    removable=${volume.isRemovable} primary=${volume.isPrimary} emulated=${volume.isEmulated}"
            out += "    state=${volume.state} uuid=${volume.uuid}"

            // dir is a File only when the call succeeds on API 30 or later. Otherwise it holds
            // "n/a", an error string or null, and no listing is made for it.
            val dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) safe { volume.directory } else "n/a"
            out += "    directory=$dir"

            if (dir is File) out += "    ${listing(dir)}"
        }

        out += "/storage: ${listing(File("/storage"))}"
        // The self and emulated entries are skipped. If /storage cannot be listed, nothing more is
        // added.
        File("/storage").listFiles()
            ?.filter { it.name != "self" && it.name != "emulated" }
            ?.forEach { out += "/storage/${it.name}: ${listing(it)}" }

        return out.joinToString("\n")
    }

    private fun listing(dir: File): String {
        return try {
            // A null listing reports existence and readability instead of failing.
            val files = dir.listFiles() ?: return "exists=${dir.exists()} canRead=${dir.canRead()} listFiles=null"
            // Only the first 20 names are shown, while the count covers all files. Directories get
            // a trailing slash and files their byte size.
            val names = files.take(20).joinToString(", ") { f ->
                if (f.isFile) "${f.name} (${f.length()} B)" else "${f.name}/"
            }
            "files=${files.size}: $names"
        } catch (e: Exception) {
            "error: $e"
        }
    }

    // Runs the block, reporting an exception as text instead of throwing.
    private fun safe(block: () -> Any?): Any? = try { block() } catch (e: Exception) { "error: $e" }
}
