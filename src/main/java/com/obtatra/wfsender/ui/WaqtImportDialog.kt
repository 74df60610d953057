/*
 * Turns the view model's pending import and import error into dialogs. WaqtImportDialogs collects
 * both flows with lifecycle awareness and shows a dialog for each value that is non-null. The two
 * are independent, so both can be on screen at once. The confirmation dialog sets each prayer's
 * imported time beside its current one, lists the file's dated changes, and hands the choice back
 * through the confirm and cancel callbacks.
 */
package com.obtatra.wfsender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.WaqtViewModel
import com.obtatra.wfsender.waqt.HourMinute
import com.obtatra.wfsender.waqt.WaqtImport
import com.obtatra.wfsender.waqt.WaqtPrayers
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shows the confirmation for a pending import and, separately, any import error.
 */
@Composable
fun WaqtImportDialogs(model: WaqtViewModel) {
    // The dialog stays while pendingImport is non-null. Confirm and cancel only call the model, so
    // the dialog closes only when the model clears that value.
    model.pendingImport.collectAsStateWithLifecycle().value?.let { waqtImport ->
        ImportDialog(
            waqtImport = waqtImport,
            onConfirm = model::confirmImport,
            onCancel = model::cancelImport,
        )
    }

    // OK and an outside dismissal both call clearImportError, so the message closes only once the
    // model resets it to null.
    model.importError.collectAsStateWithLifecycle().value?.let { message ->
        AlertDialog(
            onDismissRequest = model::clearImportError,
            confirmButton = { TextButton(onClick = model::clearImportError) { Text("OK") } },
            text = { Text(message) },
        )
    }
}

/**
 * Compares the imported times with the current ones and lists the file's changes before replacing them.
 */
@Composable
private fun ImportDialog(
    waqtImport: WaqtImport,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Back or a tap outside calls onCancel, as the Cancel button does, so dismissing never
    // replaces anything.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Replace") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        title = { Text("Replace today's times and changes?") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Header for the three equally weighted columns.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Each header cell has the same weight 1f as the cells below, so the headings
                    // line up. The prayer names therefore sit under the "Today" heading.
                    Text("Today", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("New", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("Now", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                // One index picks the time from both lists and also picks the period in timeText.
                // Both times lists must hold at least as many entries as NAMES.
                WaqtPrayers.NAMES.forEachIndexed { index, name ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(name, modifier = Modifier.weight(1f))
                        // timeText pads only the minutes, with Locale.ROOT digits: hour 5, minute
                        // 7 becomes "5:07" followed by the period. A null time shows a dash.
                        Text(
                            waqtImport.values.times[index].timeText(index),
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            waqtImport.current.times[index].timeText(index),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // sortedBy returns a new sorted list and keeps file order for changes on the same
                // date.
                val changes = waqtImport.values.changes.sortedBy { it.date }
                Text(
                    if (changes.isEmpty()) "No changes." else "Changes in the file:",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Dates show as day, short English month and year. change.prayer is used both as
                // the index into NAMES and as the period for its time.
                changes.forEach { change ->
                    Text(
                        "${change.date.format(DAY)}: ${WaqtPrayers.NAMES[change.prayer]} " +
                            change.time.timeText(change.prayer),
                    )
                }

                // This is only a warning; Replace stays available.
                if (waqtImport.allPast) {
                    Text(
                        "All changes in this file are in the past. The display shows only the Today times.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This note is always shown, because confirming overwrites both the times and the
                // changes stored on the phone.
                Text(
                    "The times and the changes on this phone are replaced. To keep them, " +
                        "tap Cancel and share them first.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

// "H:MM P" with the prayer's period, or a dash when there is no time.
private fun HourMinute?.timeText(prayer: Int): String =
    this?.let { "%d:%02d %s".format(Locale.ROOT, hour, minute, WaqtPrayers.period(prayer)) }
        ?: "–"

// Date format for the listed changes.
private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
