package com.obtatra.wfsender

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obtatra.wfsender.pkg.Downloads
import com.obtatra.wfsender.pkg.PackageName
import com.obtatra.wfsender.pkg.PackageWriter
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.usb.ExportFinder
import com.obtatra.wfsender.usb.ExportSearch
import com.obtatra.wfsender.usb.FoundExport
import com.obtatra.wfsender.usb.RemovableVolumes
import com.obtatra.wfsender.usb.StorageAccess
import com.obtatra.wfsender.usb.StorageReport
import com.obtatra.wfsender.usb.UsbStatus
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State and file work for the create screen. Keeps the USB-drive check
 * going every two seconds, looking for an export on the removable drives.
 */
class CreateViewModel(app: Application) : AndroidViewModel(app) {

    private val volumes = RemovableVolumes(app)

    /** Latest result of the USB drive check. */
    private val _usb = MutableStateFlow(UsbState(UsbStatus.NO_PERMISSION))
    val usb: StateFlow<UsbState> = _usb

    /** A one-off message for the user, e.g. after a save or failed save. Null when nothing to say. */
    private val _result = MutableStateFlow<String?>(null)
    val result: StateFlow<String?> = _result

    private var checkJob: Job? = null

    /** The export found by the previous check, handed back to the finder. */
    private var lastFound: FoundExport? = null

    fun startChecks() {
        // Cancels any running loop first, so repeated calls never poll twice at once.
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            // Drive discovery runs off the main thread; results are
            // published here (StateFlow is main-safe).
            while (isActive) {
                val state = try {
                    withContext(Dispatchers.IO) { check() }
                } catch (e: CancellationException) {
                    // Rethrown so that stopChecks or onCleared really ends the loop, instead of
                    // the cancellation being caught below and published as NO_DRIVE.
                    throw e
                } catch (e: Exception) {
                    // Any other failure while reading the drives is shown as no drive, and polling
                    // carries on at the next interval.
                    UsbState(UsbStatus.NO_DRIVE)
                }
                _usb.value = state
                // Cancelling during this wait also ends the loop.
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    fun stopChecks() {
        checkJob?.cancel()
        checkJob = null
    }

    private fun check(): UsbState {
        // Without storage access no drive can be read.
        if (!StorageAccess.granted(getApplication())) {
            return UsbState(UsbStatus.NO_PERMISSION)
        }

        val volumes = volumes.list()
        if (volumes.isEmpty()) {
            return UsbState(UsbStatus.NO_DRIVE)
        }
        // Search the roots of all removable volumes.
        val roots = volumes.map { it.root }
        return when (val search = ExportFinder.find(roots, previous = lastFound)) {
            ExportSearch.None -> UsbState(UsbStatus.NO_EXPORT)
            is ExportSearch.TooLarge -> UsbState(UsbStatus.TOO_LARGE)
            is ExportSearch.Found -> {
                // lastFound changes only on a Found result, so None or TooLarge keep the earlier
                // export for the next search.
                lastFound = search.found
                // first throws if no listed volume has the found root; that exception reaches the
                // loop's catch and becomes NO_DRIVE.
                val volume = volumes.first { it.root == search.found.root }
                UsbState(UsbStatus.FOUND, volume.name, search.found.export)
            }
        }
    }

    /** Writes the found export to the Downloads folder. */
    fun save(name: String) {
        // The export is read once here, so a check that finishes mid-save cannot change what gets
        // written. Nothing is saved when the latest state has no export.
        val export = _usb.value.export ?: return

        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                try {
                    val target = Downloads.save(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        PackageName.fileName(name),
                    ) { PackageWriter.write(export, it) }

                    // Scanning makes the new file visible to other apps through the media store.
                    MediaScannerConnection.scanFile(getApplication(), arrayOf(target.absolutePath), null, null)
                    Messages.saved(target.name)
                } catch (_: IOException) {
                    Messages.SAVE_FAILED
                } catch (_: SecurityException) {
                    Messages.SAVE_FAILED
                }
            }
            _result.value = outcome
        }
    }

    /**
     * Writes the found export into the app's cache and returns a content-provider
     * URI for sharing it. Returns null when there is no export or on failure
     * (and then surfaces a message).
     */
    suspend fun shareFile(name: String): Uri? {
        val export = _usb.value.export ?: return null
        val app = getApplication<Application>()
        return withContext(Dispatchers.IO) {
            try {
                // The share folder is emptied first, so the cache holds only the newest shared
                // file.
                val dir = File(app.cacheDir, "share").apply {
                    deleteRecursively()
                    mkdirs()
                }
                val file = File(dir, PackageName.fileName(name))
                PackageWriter.write(export, FileOutputStream(file))
                // FileProvider resolves the URI only against a provider declared with this exact
                // authority.
                FileProvider.getUriForFile(app, "${app.packageName}.files", file)
            } catch (_: IOException) {
                _result.value = Messages.SAVE_FAILED
                null
            }
        }
    }

    /** Builds the storage report off the main thread. */
    suspend fun storageReport(): String = withContext(Dispatchers.IO) {
        StorageReport.make(getApplication(), BuildConfig.VERSION_NAME)
    }

    override fun onCleared() = stopChecks()

    companion object {
        private const val CHECK_INTERVAL_MS = 2_000L
    }
}
