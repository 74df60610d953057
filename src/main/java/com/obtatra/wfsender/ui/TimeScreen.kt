/*
 * Renders the two-step screen for setting a display's time from the phone: first join the
 * display's WiFi, then send the time. It collects the view model's connection, card name, busy and
 * result flows and reads them on each recomposition. A one-second loop keeps the shown phone time
 * current. Each resume re-reads the automatic-time setting and starts the model's checks, and
 * pause or disposal stops them, so the two calls always come in pairs.
 */
package com.obtatra.wfsender.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.R
import com.obtatra.wfsender.TimeViewModel
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.time.WallClock
import kotlinx.coroutines.delay

@Composable
fun TimeScreen(model: TimeViewModel, onBack: () -> Unit) {
    // The lifecycle-aware collection only gathers values while the screen is at least started.
    val connection by model.connection.collectAsStateWithLifecycle()
    val cardName by model.cardName.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val result by model.result.collectAsStateWithLifecycle()
    val context = LocalContext.current

    var now by remember { mutableLongStateOf(WallClock.now()) }
    // This starts as true, so no manual-time warning shows before the first resume has read the
    // real setting.
    var autoTime by remember { mutableStateOf(true) }

    // Refresh the shown phone time every second.
    LaunchedEffect(Unit) {
        // The loop ends only when LaunchedEffect cancels its coroutine as TimeScreen leaves
        // composition; delay is where that cancellation takes effect.
        while (true) {
            now = WallClock.now()
            delay(1000)
        }
    }

    LifecycleResumeEffect(Unit) {
        // If AUTO_TIME is missing, the default of 1 counts as automatic; any other value, such as
        // 0, counts as manual.
        autoTime = Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) == 1
        model.startChecks()
        onPauseOrDispose { model.stopChecks() }
    }

    BackHandler { onBack() }

    val found = connection == ConnectionStatus.DISPLAY_FOUND
    // A null result counts the same as a failed one, because null == true is false.
    val steps = timeSteps(found, result?.ok == true)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StepCard(1, "Connect to the display WiFi", steps.connect) {
            Text(Messages.WIFI_INSTRUCTIONS, style = MaterialTheme.typography.bodyMedium)
            // After returning from system WiFi settings the screen resumes, which restarts the
            // checks and refreshes the connection status.
            OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }) {
                Text(stringResource(R.string.action_wifi_settings))
            }
            // The three branches cover every ConnectionStatus the screen handles, and only
            // DISPLAY_FOUND shows the card name.
            when (connection) {
                ConnectionStatus.NOT_CONNECTED -> StatusLine(Messages.NOT_CONNECTED, false)
                ConnectionStatus.NO_DISPLAY -> StatusLine(Messages.NO_DISPLAY, false)
                ConnectionStatus.DISPLAY_FOUND -> FoundLine(Messages.foundLabel(cardName))
            }
        }

        StepCard(2, "Set the time", steps.set) {
            Text("Phone time", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(WallClock.time(now), style = MaterialTheme.typography.displaySmall)
            Text(WallClock.date(now), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (!autoTime) StatusLine(Messages.TIME_MANUAL, false)
            // The button is only enabled while a display is found and no send is running, which
            // blocks a second setTime during an ongoing one.
            Button(
                onClick = model::setTime,
                modifier = Modifier.fillMaxWidth(),
                enabled = found && !busy,
            ) { Text(stringResource(R.string.time_set_button)) }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The last result stays visible until the model replaces or clears it.
            result?.let { StatusLine(it.message, it.ok) }
        }
    }
}
