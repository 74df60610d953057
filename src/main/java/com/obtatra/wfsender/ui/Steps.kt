/*
 * Turns app state into StepState values for the numbered cards of the Send, Time and Create
 * screens, and provides the shared pieces those screens draw with. Each derived state is chained
 * through after, so a step stays WAITING until the step before it is DONE, then CURRENT until its
 * own condition holds. StepCard, StatusLine, FoundLine and IconLabel draw the cards and status
 * lines. KeepScreenOn holds the screen awake for as long as it is composed, and shareLog writes a
 * send log to the cache and offers it through a FileProvider URI.
 */
package com.obtatra.wfsender.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.send.SendLog
import com.obtatra.wfsender.send.SendState
import com.obtatra.wfsender.usb.UsbStatus
import java.io.File
import java.time.LocalDateTime

/** Where a numbered step stands: not reached yet, the one to do now, or done. */
enum class StepState { WAITING, CURRENT, DONE }

/** The four steps of the Send screen. */
data class SendSteps(val load: StepState, val connect: StepState, val time: StepState, val send: StepState)

/** The two steps of the Time screen. */
data class TimeSteps(val connect: StepState, val set: StepState)

/** A step is current once the one before it is done. */
private fun after(before: StepState, done: Boolean): StepState = when {
    /**
     * The WAITING test comes first, so a condition already met after an unfinished step still
     * waits: after(CURRENT, true) is WAITING.
     */
    before != StepState.DONE -> StepState.WAITING
    done -> StepState.DONE
    else -> StepState.CURRENT
}

/** Setting the time is optional: the send step is current as soon as the display is found. */
fun stepStates(loaded: Boolean, connection: ConnectionStatus, timeSet: Boolean, sendState: SendState): SendSteps {
    // Loading has no step before it, so it is never WAITING.
    val load = if (loaded) StepState.DONE else StepState.CURRENT
    val connect = after(load, connection == ConnectionStatus.DISPLAY_FOUND)
    // A Finished send that failed leaves the send step CURRENT.
    val sent = sendState is SendState.Finished && sendState.success
    // Time and send both hang on connect, not on each other: when the values are loaded and a
    // display is found, with no time set and nothing sent, both are CURRENT.
    return SendSteps(load, connect, after(connect, timeSet), after(connect, sent))
}

/**
 * With found false this gives (CURRENT, WAITING); with found and ok true it gives (DONE, DONE).
 */
fun timeSteps(found: Boolean, ok: Boolean): TimeSteps {
    val connect = if (found) StepState.DONE else StepState.CURRENT
    return TimeSteps(connect, after(connect, ok))
}

/** Each USB status leaves the steps before its own done. */
fun createSteps(status: UsbStatus): CreateSteps {
    // NO_DRIVE gives DONE, CURRENT, WAITING, WAITING; FOUND gives DONE, DONE, DONE, CURRENT;
    // NO_PERMISSION leaves every later step WAITING.
    val access = if (status == UsbStatus.NO_PERMISSION) StepState.CURRENT else StepState.DONE
    val drive = after(access, status != UsbStatus.NO_DRIVE)
    val files = after(drive, status == UsbStatus.FOUND)
    // The last step gets false, so here it is at most CURRENT.
    return CreateSteps(access, drive, files, after(files, false))
}

/** A numbered card: the number, or a tick once done, the title, then the step's own content. */
@Composable
fun StepCard(number: Int, title: String, state: StepState, content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The circle is grey only while WAITING; CURRENT and DONE share the primary colour
                // and differ only by number or tick.
                Box(
                    Modifier.size(28.dp).background(
                        if (state == StepState.WAITING) colors.outlineVariant else colors.primary,
                        CircleShape,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (state == StepState.DONE) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = "Done", tint = colors.onPrimary)
                    } else {
                        Text("$number", color = colors.onPrimary, style = MaterialTheme.typography.labelLarge)
                    }
                }
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            content()
        }
    }
}

/** A line that says how something went: a tick when [ok], a warning sign otherwise. */
@Composable
fun StatusLine(text: String, ok: Boolean) {
    val color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    IconLabel(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Warning, text, color)
}

/** The line shown once a display is found: its name, or "Display found". */
@Composable
fun FoundLine(text: String) = StatusLine(text, ok = true)

/** An icon and its text on one line, both in [color]. */
@Composable
fun IconLabel(icon: ImageVector, text: String, color: Color = LocalContentColor.current) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null, tint = color)
        Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Keeps the screen on while this is composed. */
@Composable
fun KeepScreenOn() {
    // Keyed on the view: if the view changes, the old view's flag is cleared before the new one is
    // set.
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/** Shares a send's log as a text file named by [SendLog.fileName]. */
fun shareLog(context: Context, log: String) {
    // The log goes under cacheDir/share; getUriForFile throws unless the FileProvider with this
    // authority exposes that path.
    val folder = File(context.cacheDir, "share").apply { mkdirs() }
    // The name comes from the current local time, and writeText replaces any file already there
    // with that name.
    val file = File(folder, SendLog.fileName(LocalDateTime.now())).apply { writeText(log) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The grant flag covers the URIs in the intent's ClipData, so the stream's URI is also put
    // there.
    send.clipData = ClipData.newRawUri("", uri)
    context.startActivity(Intent.createChooser(send, "Share log"))
}
