/*
 * Shows which sunrise, sunset and Maghrib table is in use and lets the user export it, import a
 * CSV in its place, or go back to the built-in table. ScheduleLink and ScheduleActions each keep
 * one ScheduleSetting across recompositions and collect its info flow, so their status text
 * follows the table in use. An import runs from the document picker through importPicked in a
 * coroutine, which hands back either parsed rows or messages; each non-null state shows its own
 * dialog, and only the confirm button of the rows dialog calls setting.use. MonthTable and
 * TableRow lay out the rows one card per month with fixed column weights.
 */
package com.obtatra.wfsender.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.hijri.ScheduleCsv
import com.obtatra.wfsender.hijri.ScheduleInfo
import com.obtatra.wfsender.hijri.ScheduleSetting
import com.obtatra.wfsender.hijri.SunRow
import com.obtatra.wfsender.hijri.SunTable
import java.time.Month
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** How many validation messages a dialog shows before summarising the rest. */
private const val MAX_SHOWN = 6

/**
 * Day without a leading zero, English short month name whatever the device locale, and four-digit
 * year.
 */
private val DAY_TEXT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/**
 * For an imported table the date clause is added only when importedOn is non-null. orEmpty turns
 * the null case into nothing, so the sentence still closes with its period: an imported table of
 * 366 days with no date reads "In use: an imported table with 366 days."
 */
private fun statusText(info: ScheduleInfo): String =
    if (info.imported)
        "In use: an imported table with ${info.days} days" +
            (info.importedOn?.let { it.format(DAY_TEXT) }?.let { ", imported on $it" }.orEmpty()) + "."
    else "In use: the table of the Baitul Mukarram poster (${info.days} days)."

/** A card that shows which table is in use and opens the schedule screen. */
@Composable
fun ScheduleLink(onOpen: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same setting object across recompositions instead of fetching it on each
    // one.
    val setting = remember { ScheduleSetting.get(context) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes the status text.
    val info by setting.info.collectAsStateWithLifecycle()
    Card(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        // clickable comes before padding in the chain, so the padded area is part of the tap
        // target, which is at least 72dp high.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable(onClick = onOpen).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Decorative, so there is no content description; the texts beside it carry the
            // meaning.
            Icon(
                Icons.Filled.DateRange,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the text column whatever width the two icons leave.
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text("Islamic Foundation table", style = MaterialTheme.typography.titleMedium)
                Text(
                    statusText(info),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The schedule table: export and import it, reset to the built-in table, and
 * read the table in use.
 */
@Composable
fun ScheduleScreen(onBack: () -> Unit) {
    // While this screen is composed, the system back gesture calls onBack.
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ScheduleActions emits its texts, buttons and cards straight into this Column, so they
        // all share its scroll and 12dp spacing.
        ScheduleActions()
    }
}

@Composable
private fun ScheduleActions() {
    val context = LocalContext.current
    val setting = remember { ScheduleSetting.get(context) }
    val info by setting.info.collectAsStateWithLifecycle()
    // The scope belongs to this composition; an export or import still running when the screen
    // leaves is cancelled with it.
    val scope = rememberCoroutineScope()

    // A parsed file awaiting confirmation.
    var pending by remember { mutableStateOf<List<SunRow>?>(null) }
    // A non-null list opens the error dialog; a true confirmReset opens the reset dialog.
    var errors by remember { mutableStateOf<List<String>?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // uri is null when the user backs out of the picker, and then nothing runs. importPicked
    // receives a setter for each outcome, so it can fill pending or errors.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) scope.launch { importPicked(setting, uri, { pending = it }, { errors = it }) }
    }

    Text(statusText(info), style = MaterialTheme.typography.bodyMedium)
    Text(
        "Export the table, change the times or add days in Excel or Google Sheets, " +
            "and import it again. Sunrise is am, Sunset and Maghrib are pm. " +
            "A day without a row uses the row before it. " +
            "Send the Waqt and Hijri programs again after a change.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { scope.launch { exportTable(setting, context) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Export the table to CSV") }
        // The filter accepts any MIME type.
        OutlinedButton(
            onClick = { picker.launch(arrayOf("*/*")) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Import a CSV") }
        // Only offered while an imported table is in use.
        if (info.imported) {
            OutlinedButton(
                onClick = { confirmReset = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Use the built-in table") }
        }
    }

    // Keyed on info, so the rows are read again from SunTable.current each time info changes;
    // between changes the cached list is reused.
    val rows = remember(info) { SunTable.current.rows }
    // groupBy keeps months in the order they first appear and keeps the row order within each
    // month, so rows for month 1 followed by month 2 give a January card, then a February card.
    for ((month, monthRows) in rows.groupBy { it.month }) {
        MonthTable(month, monthRows)
    }

    pending?.let { parsed ->
        val changed = ScheduleCsv.differentDays(parsed, SunTable.BUILT_IN.rows)
        // Tapping outside or pressing Cancel clears pending and drops the parsed rows; only Import
        // passes them to setting.use.
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Use this table?") },
            text = {
                Text(
                    "The file has ${parsed.size} days. " +
                        if (changed == 0) "It is the same as the poster table."
                        else "$changed ${if (changed == 1) "day is" else "days are"} different from the poster table."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    setting.use(parsed)
                    pending = null
                }) { Text("Import") }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text("Cancel") }
            },
        )
    }

    errors?.let { messages ->
        val shown = messages.take(MAX_SHOWN)
        // With ten messages, six are shown and more is 4, which adds the line "… and 4 more.";
        // with six or fewer, no summary line is added.
        val more = messages.size - shown.size
        // Any dismissal just clears errors.
        AlertDialog(
            onDismissRequest = { errors = null },
            title = { Text("The file was not imported") },
            text = {
                Text(
                    (shown + listOfNotNull(if (more > 0) "… and $more more." else null))
                        .joinToString("\n") + "\n\nThe table in use did not change."
                )
            },
            confirmButton = {
                TextButton(onClick = { errors = null }) { Text("OK") }
            },
        )
    }

    if (confirmReset) {
        // Cancel or tapping outside only lowers the flag; Replace calls setting.useBuiltIn first.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Use the built-in table?") },
            text = { Text("The table copied from the Ministry of Islamic Affairs poster for Dhaka, Bangladesh will be used again.") },
            confirmButton = {
                TextButton(onClick = {
                    setting.useBuiltIn()
                    confirmReset = false
                }) { Text("Replace") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("Cancel") }
            },
        )
    }
}

@Composable
private fun MonthTable(month: Int, rows: List<SunRow>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // Month.of throws DateTimeException for a month outside 1 to 12.
            val name = Month.of(month)
                .getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)
            Text(
                name,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // The header goes through the same TableRow as the data, so its columns line up with
            // the times below.
            TableRow("Day", "Sunrise", "Sunset", "Maghrib", header = true)
            for (row in rows) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Each of the three times is shown as ScheduleCsv.twelve formats it.
                TableRow(
                    "${row.day}",
                    ScheduleCsv.twelve(row.sunrise),
                    ScheduleCsv.twelve(row.sunset),
                    ScheduleCsv.twelve(row.maghrib),
                    header = false,
                )
            }
        }
    }
}

@Composable
private fun TableRow(day: String, sunrise: String, sunset: String, maghrib: String, header: Boolean) {
    // Of a total weight of 3.7, the day column gets about 19% of the width and each time column
    // about 27%.
    val weights = listOf(0.7f, 1f, 1f, 1f)
    // Top alignment keeps the cells level at their tops when one of them wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        val style = if (header) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodyLarge
        val colour = if (header) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
        // The day is aligned to the start and the times to the end, so the times line up on their
        // right edge.
        listOf(day, sunrise, sunset, maghrib).forEachIndexed { i, cell ->
            Text(
                cell,
                modifier = Modifier.weight(weights[i]),
                textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
                style = style,
                color = colour,
            )
        }
    }
}
