/*
 * Keeps the chosen sun table in shared preferences as CSV text with its import date, and publishes
 * a ScheduleInfo through a StateFlow. Construction, use and useBuiltIn all end in load(), which
 * also replaces SunTable.current, so the global table and the published info are set together.
 * exportFile and read move CSV between the loaded table and content URIs on the IO dispatcher. get
 * hands out one instance per process.
 */
package com.obtatra.wfsender.hijri

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The table in use: the built-in one, or one the user imported. Loading it also sets
 * [SunTable.current].
 */
class ScheduleSetting private constructor(private val context: Context) {

  private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

  /**
   * load() runs during construction, so prefs must be declared above this line or it would still
   * be null here.
   */
  private val _info = MutableStateFlow(load())
  val info: StateFlow<ScheduleInfo> = _info

  private fun load(): ScheduleInfo {
    // Stored text that no longer decodes counts as not imported, and the built-in table is used.
    val rows =
      prefs.getString(TABLE, null)?.let { (ScheduleCsv.decode(it) as? ScheduleCsv.Result.Ok)?.rows }
    SunTable.current = rows?.let(::SunSchedule) ?: SunTable.BUILT_IN
    // A missing or unparseable date gives importedOn null while imported stays true.
    val on =
      if (rows != null) prefs.getString(TABLE_DATE, null)?.let {
        try {
          LocalDate.parse(it)
        } catch (e: DateTimeParseException) {
          null
        }
      } else null
    return ScheduleInfo(
      imported = rows != null,
      days = SunTable.current.rows.size,
      importedOn = if (rows != null) on else null,
    )
  }

  fun use(rows: List<SunRow>) {
    prefs
      .edit()
      .putString(TABLE, ScheduleCsv.encode(rows))
      .putString(TABLE_DATE, LocalDate.now().toString())
      .apply()
    // apply() updates the in-memory preferences at once, so this load already sees the new table.
    _info.value = load()
  }

  fun useBuiltIn() {
    prefs.edit().remove(TABLE).remove(TABLE_DATE).apply()
    _info.value = load()
  }

  /** The loaded table as a shareable CSV in the cache, or null when it cannot be written. */
  suspend fun exportFile(): Uri? =
    withContext(Dispatchers.IO) {
      try {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, ScheduleCsv.FILE_NAME)
        file.writeText(ScheduleCsv.encode(SunTable.current.rows))
        FileProvider.getUriForFile(context, context.packageName + ".files", file)
      } catch (e: IOException) {
        null
      }
    }

  suspend fun read(uri: Uri): ScheduleCsv.Result =
    withContext(Dispatchers.IO) {
      try {
        val stream = context.contentResolver.openInputStream(uri)
        if (stream == null) ScheduleCsv.Result.Errors(listOf(CANNOT_READ))
        else {
          // The whole stream is read before the size check, and the stream is closed even when
          // reading fails.
          val bytes = stream.use { it.readBytes() }
          // Anything over 200,000 bytes is refused without decoding.
          if (bytes.size > MAX_BYTES) ScheduleCsv.Result.Errors(listOf(NOT_A_TABLE))
          else ScheduleCsv.decode(String(bytes, Charsets.UTF_8))
        }
      } catch (e: IOException) {
        ScheduleCsv.Result.Errors(listOf(CANNOT_READ))
      } catch (e: SecurityException) {
        ScheduleCsv.Result.Errors(listOf(CANNOT_READ))
      }
    }

  companion object {
    private const val TABLE = "sunTable"
    private const val TABLE_DATE = "sunTableDate"
    private const val MAX_BYTES = 200_000
    const val NOT_A_TABLE = "This file is not a table: it is too large."
    const val CANNOT_READ = "The app cannot read this file."

    @Volatile private var instance: ScheduleSetting? = null

    /**
     * Double-checked locking on the volatile field; keeping the application context avoids holding
     * an Activity.
     */
    fun get(context: Context): ScheduleSetting =
      instance ?: synchronized(this) { instance ?: ScheduleSetting(context.applicationContext).also { instance = it } }
  }
}
