/*
 * Shows the flow for making a package from a USB drive, or only a notice on Android versions older
 * than 11. CreatePage collects the usb and result flows from CreateViewModel and derives the state
 * of four step cards from the current UsbStatus. It starts the model's USB checks on each resume
 * and stops them on pause or disposal. The entered program name goes through PackageName.clean,
 * and only a non-null result enables Save and Share. Share asks the model for a file Uri in a
 * coroutine, then opens a chooser built by shareIntent.
 */
package com.obtatra.wfsender.ui

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.CreateViewModel
import com.obtatra.wfsender.pkg.PackageName
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.usb.StorageAccess
import com.obtatra.wfsender.usb.UsbStatus
import kotlinx.coroutines.launch

/**
 * Makes a package from the HD2020 export on a USB drive.
 *
 * Needs Android 11 (API 30). On older versions the screen shows only a notice.
 */
@Composable
fun CreateScreen(model: CreateViewModel, onBack: () -> Unit) {
    // Registered before the version check, so system back goes to onBack in both the notice and
    // the full page.
    BackHandler(onBack = onBack)

    // On versions older than Android 11 (API 30) only a notice is shown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                Text(
                    "Creating packages needs Android 11 or newer.",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Returning here means CreatePage is never composed, so no model flows are collected and
        // no USB checks start on older versions.
        return
    }

    CreatePage(model)
}

@Composable
private fun CreatePage(model: CreateViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes the page.
    val usb by model.usb.collectAsStateWithLifecycle()
    val result by model.result.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // rememberSaveable keeps the typed name across configuration changes and saved-state
    // restoration; it starts empty.
    var name by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition, so the card states always follow the latest collected
    // status.
    val steps = createSteps(usb.status)

    // While this screen is visible, the USB drive is checked.
    LifecycleResumeEffect(Unit) {
        model.startChecks()
        onPauseOrDispose { model.stopChecks() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        StepCard(
            number = 1,
            title = "Allow file access",
            state = steps.access,
        ) {
            // The card body appears only for NO_PERMISSION; in every other status the card shows
            // just its title and state.
            if (usb.status == UsbStatus.NO_PERMISSION) {
                Text(
                    Messages.ALLOW_ACCESS,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // When the user returns from the settings screen, the resume effect calls
                // startChecks again, so a new status can arrive.
                Button(onClick = { StorageAccess.openSettings(ctx) }) { Text("Allow access") }
            }
        }

        StepCard(
            number = 2,
            title = "Connect the USB drive",
            state = steps.drive,
        ) {
            if (usb.status == UsbStatus.NO_DRIVE) {
                Text(
                    Messages.CONNECT_USB,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        StepCard(
            number = 3,
            title = "Check the files",
            state = steps.files,
        ) {
            when (usb.status) {
                UsbStatus.NO_EXPORT ->
                    StatusLine(Messages.NO_EXPORT, ok = false)
                UsbStatus.TOO_LARGE ->
                    StatusLine(Messages.TOO_LARGE, ok = false)
                UsbStatus.FOUND -> {
                    // The !! relies on the model setting export whenever the status is FOUND; a
                    // null value here would throw NullPointerException.
                    val export = usb.export!!
                    StatusLine(Messages.found(usb.volumeName, export.width, export.height), ok = true)
                }
                else -> Unit
            }
        }

        StepCard(
            number = 4,
            title = "Save or share",
            state = steps.output,
        ) {
            // Both values are recomputed on every keystroke. A blank name never shows the error
            // text because isNotBlank is false, yet the buttons still follow cleaned.
            val cleaned = PackageName.clean(name)
            val invalid = name.isNotBlank() && cleaned == null
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Program name") },
                modifier = Modifier.fillMaxWidth(),
                supportingText = if (invalid) {
                    { Text("This name cannot be used.") }
                } else null,
                singleLine = true,
                isError = invalid,
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The click uses the cleaned value captured at the last recomposition, not the raw
                // text.
                Button(enabled = cleaned != null, onClick = { cleaned?.let { model.save(it) } }) {
                    Text("Save")
                }
                OutlinedButton(enabled = cleaned != null, onClick = {
                    cleaned?.let { n ->
                        scope.launch {
                            val uri = model.shareFile(n)
                            // A null Uri from shareFile starts nothing, so no chooser appears.
                            if (uri != null) ctx.startActivity(shareIntent(uri))
                        }
                    }
                }) { Text("Share") }
            }
            // Shown below the buttons only while the model's result is non-null.
            result?.let { Text(it, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold) }
        }
    }
}

// ClipData is set on the SEND intent itself, with read access
// (FLAG_GRANT_READ_URI_PERMISSION) for the receiving app.
internal fun shareIntent(uri: Uri): Intent {
    // The generic binary MIME type together with EXTRA_STREAM lets any app that accepts file
    // streams receive the Uri.
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    send.clipData = ClipData.newRawUri("", uri)
    // Wrapping the intent in a chooser makes the system ask for the target app each time rather
    // than using a default app.
    return Intent.createChooser(send, "Share package")
}
