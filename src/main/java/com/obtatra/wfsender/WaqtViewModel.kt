package com.obtatra.wfsender

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import com.obtatra.wfsender.display.DisplayTab
import com.obtatra.wfsender.hijri.Sun
import com.obtatra.wfsender.location.LocationSetting
import com.obtatra.wfsender.notify.EndNotice
import com.obtatra.wfsender.protocol.HdsExport
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.waqt.HourMinute
import com.obtatra.wfsender.waqt.WaqtChange
import com.obtatra.wfsender.waqt.WaqtCodec
import com.obtatra.wfsender.waqt.WaqtFile
import com.obtatra.wfsender.waqt.WaqtImport
import com.obtatra.wfsender.waqt.WaqtInput
import com.obtatra.wfsender.waqt.WaqtM5
import com.obtatra.wfsender.waqt.WaqtProgram
import com.obtatra.wfsender.waqt.WaqtSchedule
import com.obtatra.wfsender.waqt.WaqtValues
import com.obtatra.wfsender.waqt.waqtLogHeader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The Waqt tab: six daily times and the changes that follow them, stored in preferences and
 * merged with the days already past before each send.
 */
class WaqtViewModel(app: Application) : DisplayViewModel(app, DisplayTab.WAQT) {

    private val prefs = app.getSharedPreferences("waqt", Context.MODE_PRIVATE)

    /** The district whose sun times the schedule is built with. */
    val district = LocationSetting.get(app).district

    private val _values =
        MutableStateFlow(WaqtInput.merged(WaqtCodec.decode(prefs.getString(VALUES, null)) ?: EMPTY, LocalDateTime.now()))
    val values: StateFlow<WaqtValues> = _values

    /**
     * A Waqt file the user has opened but not yet confirmed (confirmImport when the user
     * chooses to, or cancelImport when they change their mind). Nothing in the file has been
     * written to anything until then.
     */
    private val _pendingImport = MutableStateFlow<WaqtImport?>(null)
    val pendingImport: StateFlow<WaqtImport?> = _pendingImport

    /** Why a file could not be opened or made. Kept in memory only. */
    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError

    fun setTime(prayer: Int, time: HourMinute) =
        update { it.copy(times = it.times.toMutableList().apply { set(prayer, time) }) }

    fun setChange(index: Int, change: WaqtChange) =
        update { it.copy(changes = it.changes.toMutableList().apply { this[index] = change }) }

    /** Appends the next change row for this prayer. */
    fun addChange(prayer: Int) =
        update { it.copy(changes = it.changes + WaqtInput.nextRow(it, prayer, LocalDate.now(), district.value)) }

    fun removeChange(index: Int) =
        update { it.copy(changes = it.changes.toMutableList().apply { removeAt(index) }) }

    /**
     * Merges the days already gone into the table. Nothing is written unless the merge
     * changes it.
     */
    fun mergePast() {
        // The table is left alone during a send.
        if (gate.busy) return
        val merged = WaqtInput.merged(_values.value, LocalDateTime.now())
        if (merged != _values.value) save(merged)
    }

    /**
     * Opens a file handed to the app and decodes it as a Waqt file. A file that cannot be read
     * or is not one goes to onOther when given, and otherwise gets a message saying so.
     * The table the file makes is held rather than written: it is applied only when the
     * user says so (confirmImport).
     *
     * onWaqt runs as soon as the file looks like a Waqt file, before the send gate is
     * looked at.
     */
    fun openFile(uri: Uri, onWaqt: () -> Unit = {}, onOther: (() -> Unit)? = null) {
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            val (name, bytes) = try {
                withContext(Dispatchers.IO) {
                    val name = resolver.displayName(uri)
                    // Reads a little past MAX_FILE at most, so an oversized file is rejected below.
                    val bytes = resolver.openInputStream(uri)?.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        // The loop stops once more than MAX_FILE bytes are held, so at most
                        // MAX_FILE + 8192 bytes (1,008,192) are ever read into memory.
                        while (out.size() <= MAX_FILE) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            out.write(buffer, 0, count)
                        }
                        out.toByteArray()
                    }
                    name to bytes
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null to null
            }
            if (bytes == null) {
                (onOther ?: { _importError.value = "Could not open the file." })()
                return@launch
            }
            if (!WaqtFile.looksLike(name, bytes)) {
                (onOther ?: { _importError.value = NOT_A_WAQT_FILE })()
                return@launch
            }
            onWaqt()
            // The file has already been read at this point. While a send is running, it is
            // dropped, and the user has to open it again.
            if (gate.busy) {
                _importError.value = Messages.WAIT_FOR_SEND
                return@launch
            }
            // A file of exactly MAX_FILE bytes is still decoded. A larger one may have been cut
            // short by the read above, so it is rejected rather than parsed in part.
            val decoded = if (bytes.size > MAX_FILE) null else WaqtFile.decode(bytes.decodeToString())
            if (decoded == null) { _importError.value = NOT_A_WAQT_FILE; return@launch }
            _importError.value = null
            // The import is built against the table as it stands now, and nothing is saved until
            // confirmImport.
            _pendingImport.value = WaqtImport.of(_values.value, decoded, LocalDateTime.now())
        }
    }

    /** Saves the opened file's table and merges the days already past. */
    fun confirmImport() {
        val pending = _pendingImport.value ?: return
        // While a send is running, the pending import is kept, so it can be confirmed once the
        // send ends.
        if (gate.busy) return
        _pendingImport.value = null
        save(pending.values)
        // This runs after the save, so the imported table's past days are merged and written too.
        mergePast()
    }

    fun cancelImport() { _pendingImport.value = null }
    fun clearImportError() { _importError.value = null }

    /** Writes the table to a file and returns a share link for it. */
    suspend fun shareFile(): Uri? {
        val application = getApplication<Application>()
        val table = _values.value
        return withContext(Dispatchers.IO) {
            try {
                val folder = File(application.cacheDir, "share").apply {
                    mkdirs()
                    // Earlier .waqt files are deleted, so only the newest shared file stays in the
                    // cache, and older share links stop resolving.
                    listFiles { f -> f.name.endsWith(".waqt") }?.forEach { it.delete() }
                }
                val file = File(folder, WaqtFile.fileName(LocalDateTime.now()))
                file.writeText(WaqtFile.encode(table))
                // FileProvider throws unless this authority matches a provider declared for the
                // app.
                FileProvider.getUriForFile(application, "${application.packageName}.files", file)
            } catch (e: IOException) {
                _importError.value = "Could not make the file."
                null
            }
        }
    }

    private fun update(transform: (WaqtValues) -> WaqtValues) {
        // Edits are ignored while the tab is not editable.
        if (!editable()) return
        save(transform(_values.value))
    }

    private fun save(table: WaqtValues) {
        _values.value = table
        // The flow is set first so the UI sees the change at once. apply() writes to disk in the
        // background.
        prefs.edit().putString(VALUES, WaqtCodec.encode(table)).apply()
    }

    override fun prepareSend(): SendJob? {
        // The past days are merged for this send only. The stored table is not changed here.
        val table = WaqtInput.merged(_values.value, LocalDateTime.now())
        if (!WaqtInput.isValid(table)) return null  // every time has a value
        val now = LocalDateTime.now()
        // Sun times come from the chosen district.
        val area = district.value
        // The !! cannot fail, because isValid above has already rejected any null time.
        val rows = WaqtSchedule.copies(table.times.map { it!! }, table.changes, now) { Sun.at(it, area) }
        return SendJob(
            { HdsExport(WaqtM5.screen, WaqtProgram.make(rows)) },
            { export -> waqtLogHeader(table, rows.size, export.program.size, area) },
            EndNotice.waqt(rows),
        )
    }

    private companion object {
        const val VALUES = "values"
        /**
         * Six times, one for each prayer index 0 to 5, all unset to begin with.
         */
        val EMPTY = WaqtValues(MutableList(6) { null }, listOf())

        /** The largest Waqt file that is read when opened. */
        const val MAX_FILE = 1_000_000

        const val NOT_A_WAQT_FILE = "This file is not a Waqt file from Masjid Clock."
    }
}
