/*
 * Shows which sun-times table is in use and lets the user export it, import a replacement from a
 * picked file, or go back to the built-in table. The composable reads the current table info from
 * ScheduleSetting as lifecycle-aware state. Button taps start coroutines that call importPicked or
 * exportTable. Import results come back through callbacks into the pending and errors state, which
 * opens a confirm dialog or an error dialog. A table replaces the current one only when the user
 * confirms one of these dialogs.
 */
package com.obtatra.wfsender.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obtatra.wfsender.hijri.ScheduleCsv
import com.obtatra.wfsender.hijri.ScheduleSetting
import com.obtatra.wfsender.hijri.SunRow
import com.obtatra.wfsender.hijri.SunTable

import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Formats the import day in the status line. The English locale keeps the month abbreviation in
 * English whatever the device language is.
 */
private val DAY_TEXT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/** The most error lines a dialog lists before it says how many more there are. */
private const val MAX_SHOWN = 6

/**
 * The sun-times table in use — the Baitul Mukarram poster's, or one
 * imported from a file — plus the import and export of a table.
 */
@Composable
internal fun IslamicFoundationTable() {
    val context = LocalContext.current
    // Remembered, so the setting is looked up once while this composable stays in the composition,
    // not on every recomposition.
    val setting = remember { ScheduleSetting.get(context) }
    // Collects only while the lifecycle is at least started, and recomposes the status text and
    // the reset button whenever the info changes.
    val current by setting.info.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    /** A table read from the picker, waiting to be confirmed. */
    var pending by remember { mutableStateOf<List<SunRow>?>(null) }
    // Messages from a failed read. Null means the error dialog is closed.
    var errors by remember { mutableStateOf<List<String>?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // The picker gives null when the user backs out, so nothing is read. The read runs in a
    // coroutine of the composition's scope, so it is cancelled if this screen leaves the
    // composition.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { importPicked(setting, uri, { pending = it }, { errors = it }) }
    }

    Text(
        text = "Islamic Foundation table",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 16.dp),
    )

    // When importedOn is null, the sentence ends straight after the day count.
    Text(
        text = if (current.imported) {
            "In use: an imported table with ${current.days} days" +
                (current.importedOn?.let { ", imported on ${it.format(DAY_TEXT)}." } ?: ".")
        } else {
            "In use: the table of the Baitul Mukarram poster (${current.days} days)."
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = "Export the table, change the times or add days in Excel " +
            "or Google Sheets, and import it again. Sunrise is am, Sunset " +
            "and Maghrib are pm. A day without a row uses the row before " +
            "it. The location offset still applies. Send the Waqt and " +
            "Hijri programs again after a change.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        OutlinedButton(
            onClick = { scope.launch { exportTable(setting, context) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Export the table") }

        // Any type is allowed so CSV files that carry a different MIME type can still be picked.
        // The content itself is checked by the read.
        OutlinedButton(
            onClick = {
                // Any file type.
                pick.launch(arrayOf("*/*"))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Import a CSV file") }

        // The reset choice appears only while an imported table is in use.
        if (current.imported) {
            OutlinedButton(
                onClick = { confirmReset = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Use the built-in table") }
        }
    }

    // The count of days that differ from the built-in rows picks the wording: 0 gives "the same",
    // 1 gives "1 day is", and 5 gives "5 days are".
    pending?.let { rows ->
        val differing = ScheduleCsv.differentDays(rows, SunTable.BUILT_IN.rows)
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Import this table?") },
            text = {
                Text(
                    "The file has ${rows.size} days. " +
                        if (differing == 0) "It is the same as the poster table."
                        else "$differing ${if (differing == 1) "day is" else "days are"} " +
                            "different from the poster table.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    setting.use(rows)
                    pending = null
                }) { Text("Use this table") }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Cancel") } },
        )
    }

    // Lists at most MAX_SHOWN messages. With 9 messages, 6 are listed plus "… and 3 more."; with 6
    // or fewer, no extra line is added.
    errors?.let { messages ->
        val shown = messages.take(MAX_SHOWN)
        val remaining = messages.size - shown.size
        AlertDialog(
            onDismissRequest = { errors = null },
            title = { Text("The table cannot be used") },
            text = {
                Text(
                    (shown + listOfNotNull(remaining.takeIf { it > 0 }?.let { "… and $it more." }))
                        .joinToString("\n") +
                        "\n\nThe table in use did not change.",
                )
            },
            confirmButton = { TextButton(onClick = { errors = null }) { Text("OK") } },
        )
    }

    // Asks before the imported table is dropped, because the user cannot undo the reset here.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Use the built-in table?") },
            text = {
                Text(
                    "The imported table will be removed. Clocks go " +
                        "on with the Baitul Mukarram sunrise.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    setting.useBuiltIn()
                    confirmReset = false
                }) { Text("Use the built-in table") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } },
        )
    }
}

/** Reads a picked file as a table: its rows go to [onRows], or its messages to [onErrors]. */
internal suspend fun importPicked(
    setting: ScheduleSetting,
    uri: Uri,
    onRows: (List<SunRow>) -> Unit,
    onErrors: (List<String>) -> Unit,
) {
    // Passes exactly one of the two outcomes on, so the caller's state opens either the confirm
    // dialog or the error dialog.
    when (val result = setting.read(uri)) {
        is ScheduleCsv.Result.Ok -> onRows(result.rows)
        is ScheduleCsv.Result.Errors -> onErrors(result.messages)
    }
}

/** Shares the exported table file. */
internal suspend fun exportTable(setting: ScheduleSetting, context: Context) {
    // A null uri means there is no file to share, so the user gets a toast and no share sheet
    // opens.
    val uri = setting.exportFile()
    if (uri == null) {
        Toast.makeText(context, "Could not make the file.", Toast.LENGTH_LONG).show()
        return
    }
    // The read-permission flag lets the receiving app open the content uri, which it could not
    // read otherwise.
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/csv")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // startActivity throws ActivityNotFoundException when no activity can handle the chooser. The
    // catch turns that into a toast instead of a crash.
    try {
        context.startActivity(Intent.createChooser(send, "Export the table"))
    } catch (error: ActivityNotFoundException) {
        Toast.makeText(context, "No app can receive the file.", Toast.LENGTH_LONG).show()
    }
}
