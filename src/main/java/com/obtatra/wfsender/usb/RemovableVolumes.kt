package com.obtatra.wfsender.usb

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File

/** The currently mounted removable volumes, by display name and on-disk root. */
class RemovableVolumes(private val context: Context) {

    /**
     * Below API 30 this always returns an empty list, since rootOf yields null there.
     */
    fun list(): List<Volume> {
        val storageManager = context.getSystemService(StorageManager::class.java)
        // Only removable volumes in the MEDIA_MOUNTED state are kept. Unmounted or non-removable
        // ones are dropped.
        return storageManager.storageVolumes
            .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { volume -> rootOf(volume)?.let { Volume(volume.getDescription(context), it) } }
    }

    // StorageVolume.getDirectory needs API 30; below that the root is unknown and the volume is skipped.
    private fun rootOf(volume: StorageVolume): File? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory else null
}
