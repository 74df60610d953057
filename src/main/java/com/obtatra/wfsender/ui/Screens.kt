/*
 * Renders the send flow as one scrolling column driven by flows from AppViewModel. Each collected
 * value feeds stepStates, which turns load, connection, time and send progress into the state
 * handed to each StepCard. Every user action goes back to the model: import, set time, send, send
 * again, back and clearing an import error. The screen keeps only UI-local state of its own: the
 * ticking phone clock and the automatic-time flag.
 */
package com.obtatra.wfsender.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.obtatra.wfsender.AppViewModel
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.send.SendState
import com.obtatra.wfsender.send.TimeStep
import com.obtatra.wfsender.time.WallClock
import kotlinx.coroutines.delay

private val PACKAGE_TYPES = arrayOf("*/*")

/**
 * The send screen: four numbered steps, top to bottom, in the order the user does them.
 * Steps 1–3 are hidden once a send has finished, leaving only the result in step 4.
 *
 *   1. Load file  2. Connect WiFi  3. Set time  4. Send
 */
@Composable
fun SendScreen(model: AppViewModel) {
    // Each flow is collected only while the screen is at least STARTED; on return the latest held
    // value is shown straight away.
    val site by model.site.collectAsStateWithLifecycle()
    val importError by model.importError.collectAsStateWithLifecycle()
    val card by model.selectedCard.collectAsStateWithLifecycle()
    val connection by model.connection.collectAsStateWithLifecycle()
    val sendState by model.sendState.collectAsStateWithLifecycle()
    val displayName by model.cardName.collectAsStateWithLifecycle()
    val timeState by model.timeStep.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Phone time, refreshed once a second so the user can see it update.
    var now by remember { mutableLongStateOf(WallClock.now()) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. The suspending delay keeps the loop from blocking the UI thread.
    LaunchedEffect(Unit) {
        while (true) {
            now = WallClock.now()
            delay(1000)
        }
    }
    // Whether the phone's time is set automatically or by hand, so a manual time can be warned
    // about. Re-read on every resume so the warning follows changes made in Settings.
    var autoTime by remember { mutableStateOf(true) }
    LifecycleResumeEffect(Unit) {
        // The default of 1 treats a missing setting as automatic. Any stored value other than 1
        // counts as manual and turns the warning on.
        autoTime = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.AUTO_TIME,
            1,
        ) == 1
        // There is nothing to undo on pause, but LifecycleResumeEffect requires this block.
        onPauseOrDispose { }
    }

    // OpenDocument returns null when the user cancels the picker. In that case nothing is imported
    // and any loaded file stays in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importPackage(uri)
    }

    val sending = sendState is SendState.Sending
    val done = sendState is SendState.Finished
    // Both site and card must be present for the file to count as loaded; step 4's Send button
    // also depends on this.
    val loaded = site != null && card != null
    // Per-step state, derived from what has happened so far.
    val steps = stepStates(
        loaded,
        connection,
        timeState is TimeStep.Set,
        sendState,
    )

    // Back opens the parent page, as the top bar's arrow does; it is blocked while a send runs.
    BackHandler { if (!sending) model.back() }
    // Keep the screen on while a send runs.
    if (sending) KeepScreenOn()

    // Scrolls because the cards, plus the status lines and progress bars, can be taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (!done) {
        // ── Step 1: Load file ───────────────────────────────────────────────────────────────
        StepCard(1, "Load file", steps.load) {
            if (site == null || card == null) {
                Text(Messages.NO_SITE, style = MaterialTheme.typography.bodyMedium)
                // Disabled during a send, so no new import can start while a package is being
                // sent.
                Button(onClick = { picker.launch(PACKAGE_TYPES) }, enabled = !sending) {
                    Text("Load file")
                }
            } else {
                // The `!!` is needed because a delegated state variable cannot be smart-cast. The
                // check above already rules out null here.
                Text("Display: ${Messages.cardRow(card!!)}", style = MaterialTheme.typography.titleSmall)
                OutlinedButton(onClick = { picker.launch(PACKAGE_TYPES) }, enabled = !sending) {
                    Text("Load a different file")
                }
            }
        }

        // ── Step 2: Connect to the display WiFi ────────────────────────────────────────────
        StepCard(2, "Connect to the display WiFi", steps.connect) {
            Text(
                Messages.WIFI_INSTRUCTIONS,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(
                onClick = { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
                enabled = !sending,
            ) {
                Text("Open WiFi settings")
            }
            // Connection status is shown only while Idle. Once a send starts, step 4 reports
            // progress instead.
            if (sendState == SendState.Idle) {
                when (connection) {
                    ConnectionStatus.NOT_CONNECTED ->
                        StatusLine(Messages.NOT_CONNECTED, false)
                    ConnectionStatus.NO_DISPLAY ->
                        StatusLine(Messages.NO_DISPLAY, false)
                    ConnectionStatus.DISPLAY_FOUND ->
                        FoundLine(Messages.foundLabel(displayName))
                }
            }
        }

        // ── Step 3: Time ───────────────────────────────────────────────────────────────────
        StepCard(3, "Set the time", steps.time) {
            Text(
                "Phone time: ${WallClock.time(now)}  ${WallClock.date(now)}",
                style = MaterialTheme.typography.titleSmall,
            )
            if (!autoTime) {
                StatusLine(
                    Messages.TIME_MANUAL,
                    false,
                )
            }
            // Binding ts reads the delegated state once, so Set and Failed can be smart-cast and
            // every branch sees the same value.
            when (val ts = timeState) {
                is TimeStep.Set -> StatusLine(ts.message, true)
                is TimeStep.Failed -> StatusLine(ts.message, false)
                TimeStep.Busy -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                TimeStep.Pending -> { }
            }
            // This can be pressed whether or not a file is loaded or the display found; only Busy
            // or a running send disables it.
            Button(
                onClick = model::setTime,
                enabled = timeState != TimeStep.Busy && !sending,
            ) {
                Text("Set time on display")
            }
        }
        }

        // ── Step 4: Send ───────────────────────────────────────────────────────────────────
        StepCard(4, "Send", steps.send) {
            when (val state = sendState) {
                SendState.Idle -> {
                    Button(
                        onClick = model::send,
                        enabled = loaded && connection == ConnectionStatus.DISPLAY_FOUND,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Send")
                    }
                }
                is SendState.Sending -> {
                    // total == 0 means the handshake is still connecting (before any file is
                    // counted) -- show that to the user instead of a blank bar and "of 0".
                    if (state.total == 0) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text("Connecting to the display…", style = MaterialTheme.typography.bodyMedium)
                    } else {
                        // The fraction is recomputed whenever progress changes. For example, sent
                        // 3 of total 12 gives 0.25. The zero-total case is handled above, so this
                        // division never uses 0.
                        LinearProgressIndicator(
                            progress = { state.sent.toFloat() / state.total.toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Sending… ${state.sent} of ${state.total}", style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(
                        "Keep the phone near the display.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                is SendState.Finished -> {
                    // The message is shown as success or failure depending on state.success.
                    StatusLine(state.message, state.success)
                    // Shown after both successful and failed sends.
                    Button(onClick = model::sendAgain, modifier = Modifier.fillMaxWidth()) {
                        Text("Send again")
                    }
                    OutlinedButton(
                        onClick = { shareLog(context, state.log) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Share log")
                    }
                }
            }
        }
    }

    // The dialog stays up while importError is non-null. Both OK and dismissing call
    // clearImportError, and the dialog closes once the flow emits null. It sits outside the
    // Column, so it appears even after a send has finished.
    importError?.let { msg ->
        AlertDialog(
            onDismissRequest = model::clearImportError,
            confirmButton = { TextButton(onClick = model::clearImportError) { Text("OK") } },
            title = { Text("Could not load the file") },
            text = { Text(msg) },
        )
    }
}
