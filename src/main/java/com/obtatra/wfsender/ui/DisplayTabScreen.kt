/*
 * Builds the send wizard of one display tab in Compose. DisplayTabScreen picks the step list from
 * whether the tab has inputs, keeps the current index in saveable state, and shows one StepCard at
 * a time with Back and Next below it. ConnectStep, Nearby, TimeStepContent and SendStep each
 * collect their own flows from the same DisplayViewModel, so every step body follows one model.
 * The connection and send states decide which controls are enabled and when the wizard moves. The
 * Back/Next row is hidden while a send runs, and the screen stays on during the send.
 */
package com.obtatra.wfsender.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.DisplayViewModel
import com.obtatra.wfsender.R
import com.obtatra.wfsender.display.WizardStep
import com.obtatra.wfsender.display.canGoNext
import com.obtatra.wfsender.display.connectedCard
import com.obtatra.wfsender.display.showNearby
import com.obtatra.wfsender.display.signalBars
import com.obtatra.wfsender.display.signalText
import com.obtatra.wfsender.display.stepAfterConnection
import com.obtatra.wfsender.display.stepAfterSend
import com.obtatra.wfsender.display.wizardSteps
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.net.ScanState
import com.obtatra.wfsender.net.WifiScanner
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.send.SendState
import com.obtatra.wfsender.send.TimeStep
import com.obtatra.wfsender.time.WallClock
import kotlinx.coroutines.delay

/**
 * Title of each wizard step; the card reads it with getValue, which throws when a step has no
 * entry here, so every WizardStep needs a title.
 */
private val STEP_TITLES = mapOf(
    WizardStep.INPUTS to "Enter the values",
    WizardStep.CONNECT to "Connect to the display WiFi",
    WizardStep.TIME to "Set the time",
    WizardStep.SEND to "Send",
)

/**
 * The send wizard of a display tab: the tab's inputs when it has any ([content], given whether
 * the tab is locked), then connect, time and send, one step at a time.
 */
@Composable
fun DisplayTabScreen(
    model: DisplayViewModel,
    canSend: Boolean,
    trailingMenu: (@Composable (enabled: Boolean) -> Unit)? = null,
    content: (@Composable ColumnScope.(locked: Boolean) -> Unit)? = null,
) {
    // Collected with the lifecycle, so these values stop updating while the screen is below the
    // started state.
    val connection by model.connection.collectAsStateWithLifecycle()
    val sendState by model.sendState.collectAsStateWithLifecycle()
    val locked by model.locked.collectAsStateWithLifecycle()
    val steps = wizardSteps(hasInputs = content != null)
    // Looked up rather than fixed because the list changes with hasInputs; it is the index the
    // connection helper falls back to.
    val connect = steps.indexOf(WizardStep.CONNECT)
    // An index into steps, not a WizardStep, kept by rememberSaveable so it survives rotation and
    // recreation.
    var current by rememberSaveable { mutableIntStateOf(0) }
    val found = connection == ConnectionStatus.DISPLAY_FOUND
    val idle = sendState == SendState.Idle

    // Checks run only while the tab is resumed.
    LifecycleResumeEffect(model) {
        // Keyed on model, so a new model stops the old model's checks through onPauseOrDispose
        // before it starts its own.
        model.startChecks()
        onPauseOrDispose { model.stopChecks() }
    }
    // A display lost on a later step leads back to the connect step.
    LaunchedEffect(found, idle) { current = stepAfterConnection(current, connect, found, idle) }
    // Composed only while Sending; when the state moves on, KeepScreenOn leaves composition and
    // its dispose clears the flag.
    if (sendState is SendState.Sending) KeepScreenOn()

    // Clamps a saved index that is out of range: index 3 against indices 0..2 shows step 2.
    val step = steps[current.coerceIn(steps.indices)]
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only a tab with values has something to lock.
        if (content != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconLabel(Icons.Filled.Lock, "Lock the values", MaterialTheme.colorScheme.onSurface)
                // Enabled only while the send state is Idle, so the lock can't change during a
                // send or while a result is shown.
                Switch(checked = locked, onCheckedChange = model::setLocked, enabled = idle)
                // The weighted row pushes the menu to the end, and the menu gets !locked so its
                // items are off while the values are locked.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) { trailingMenu?.invoke(!locked) }
            }
        }
        // Only one card is shown, so it is always CURRENT, and its number is current + 1: index 0
        // shows as 1.
        StepCard(current + 1, STEP_TITLES.getValue(step), StepState.CURRENT) {
            when (step) {
                // StepCard's column is passed as the receiver, so the tab's inputs lay out in that
                // card's column.
                WizardStep.INPUTS -> content?.invoke(this, locked)
                WizardStep.CONNECT -> ConnectStep(model)
                WizardStep.TIME -> TimeStepContent(model)
                // Sending also needs a display found; after a result, stepAfterSend picks the
                // index from success and the current step.
                WizardStep.SEND -> SendStep(model, canSend && found) { success ->
                    current = stepAfterSend(success, current)
                }
            }
        }
        if (sendState !is SendState.Sending) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Back appears only after the first step, and Next only before the last.
                if (current > 0) OutlinedButton(onClick = { current-- }) { Text("Back") }
                if (current < steps.lastIndex) {
                    // canGoNext decides from the shown step, whether a display is found and
                    // canSend.
                    Button(onClick = { current++ }, enabled = canGoNext(step, found, canSend)) { Text("Next") }
                }
            }
        }
    }
}

/**
 * Connect step body: the instructions, a way to the system Wi-Fi settings, a line for the
 * connection status and, when allowed, the nearby displays.
 */
@Composable
private fun ConnectStep(model: DisplayViewModel) {
    val context = LocalContext.current
    val connection by model.connection.collectAsStateWithLifecycle()
    val cardName by model.cardName.collectAsStateWithLifecycle()
    val cardTab by model.cardTab.collectAsStateWithLifecycle()
    Text(Messages.WIFI_INSTRUCTIONS, style = MaterialTheme.typography.bodyMedium)
    // The screen does not join a network itself; it opens the system Wi-Fi settings page and then
    // follows model.connection.
    OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }) {
        Text(stringResource(R.string.action_wifi_settings))
    }
    when (connection) {
        ConnectionStatus.NOT_CONNECTED -> StatusLine(Messages.NOT_CONNECTED, false)
        ConnectionStatus.NO_DISPLAY -> StatusLine(Messages.NO_DISPLAY, false)
        ConnectionStatus.DISPLAY_FOUND -> {
            // connectedCard compares this tab with the tab the display's card reports and gives
            // the title to show and whether to warn.
            val card = connectedCard(model.tab, cardTab)
            FoundLine(card.title)
            Text(Messages.foundLabel(cardName), style = MaterialTheme.typography.bodyMedium)
            if (card.warning) {
                StatusLine("This display shows another program. Sending replaces it.", false)
            }
        }
    }
    // showNearby decides from found, the card's tab and this tab whether to list the displays in
    // reach.
    if (showNearby(connection == ConnectionStatus.DISPLAY_FOUND, cardTab, model.tab)) Nearby(model)
}

/** The display cards in reach, once the phone may scan for them. */
@Composable
private fun Nearby(model: DisplayViewModel) {
    val nearby by model.nearby.collectAsStateWithLifecycle()
    val summary by model.scanSummary.collectAsStateWithLifecycle()
    val scanState by model.scanState.collectAsStateWithLifecycle()
    // Calls permissionChanged whether or not the user granted, so the model reads the permission
    // state again and updates scanState.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        model.permissionChanged()
    }
    Text("Displays nearby", style = MaterialTheme.typography.titleSmall)
    when (scanState) {
        // A missing or only approximate location permission leads to the same request, because the
        // list needs precise location.
        ScanState.NO_PERMISSION, ScanState.APPROXIMATE -> {
            Text("Allow the precise location to see the displays nearby.", style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = { ask.launch(WifiScanner.PERMISSIONS) }) { Text("Allow location") }
        }
        ScanState.LOCATION_OFF ->
            StatusLine("Turn on Location in Android settings to see the displays nearby.", false)
        ScanState.OK -> {
            // An empty list shows this line, and the forEach below then draws nothing.
            if (nearby.isEmpty()) Text("No display found nearby.", style = MaterialTheme.typography.bodyMedium)
            nearby.forEach { display ->
                Column {
                    Text("${display.title}: ${display.name}", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "${"▮".repeat(signalBars(display.level))} ${signalText(display.level)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
    // The scan summary is shown under every scan state, including the permission ones.
    Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun TimeStepContent(model: DisplayViewModel) {
    val timeStep by model.timeStep.collectAsStateWithLifecycle()
    var now by remember { mutableLongStateOf(WallClock.now()) }
    // Updates the phone-time line once a second; keyed on Unit, the loop runs until this step
    // leaves composition, which cancels it.
    LaunchedEffect(Unit) {
        while (true) {
            now = WallClock.now()
            delay(1000)
        }
    }
    Text("Phone time: ${WallClock.time(now)}  ${WallClock.date(now)}", style = MaterialTheme.typography.titleSmall)
    when (val ts = timeStep) {
        is TimeStep.Set -> StatusLine(ts.message, true)
        is TimeStep.Failed -> StatusLine(ts.message, false)
        TimeStep.Busy -> LinearProgressIndicator(Modifier.fillMaxWidth())
        // Nothing is shown until the first attempt, or after the display was lost.
        TimeStep.Pending -> {}
    }
    // Disabled while Busy, so a second set-time can't start while one is running.
    Button(onClick = model::setTime, enabled = timeStep != TimeStep.Busy) {
        Text(stringResource(R.string.time_set_button))
    }
}

@Composable
private fun SendStep(model: DisplayViewModel, enabled: Boolean, onAgain: (success: Boolean) -> Unit) {
    val context = LocalContext.current
    when (val state = model.sendState.collectAsStateWithLifecycle().value) {
        SendState.Idle -> Button(onClick = model::send, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text("Send")
        }
        is SendState.Sending -> {
            // A total of 0 means no size is known yet, so an indeterminate bar and a connecting
            // message replace the sent/total fraction.
            if (state.total == 0) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("Connecting to the display…", style = MaterialTheme.typography.bodyMedium)
            } else {
                // For example, 30 sent of 120 gives a progress of 0.25.
                LinearProgressIndicator(
                    progress = { state.sent.toFloat() / state.total },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Sending… ${Messages.sendPercent(state.sent, state.total)}", style = MaterialTheme.typography.bodyMedium)
            }
        }
        is SendState.Finished -> {
            StatusLine(state.message, state.success)
            // Resets the model first and then lets the wizard choose its step from whether the
            // finished send succeeded.
            Button(onClick = {
                model.sendAgain()
                onAgain(state.success)
            }, modifier = Modifier.fillMaxWidth()) { Text("Send again") }
            // Shares the log held by this Finished state.
            OutlinedButton(onClick = { shareLog(context, state.log) }, modifier = Modifier.fillMaxWidth()) {
                Text("Share log")
            }
        }
    }
}
