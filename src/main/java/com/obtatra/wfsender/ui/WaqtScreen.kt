/*
 * Builds the screen for editing prayer times. WaqtScreen collects the view model's values and send
 * state and puts one card per prayer name inside DisplayTabScreen. Below the cards it shows an
 * optional time-conflict line and a Sunrise and Sunset summary. TimeField and DayField are picker
 * buttons that open a dialog and report a value through onChange only when OK is pressed.
 * WaqtSummary keeps its own minute clock and an optional picked day, and dates pass to and from
 * the Material date picker through HijriInput.
 */
package com.obtatra.wfsender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obtatra.wfsender.WaqtViewModel
import com.obtatra.wfsender.hijri.HijriInput
import com.obtatra.wfsender.location.District
import com.obtatra.wfsender.send.SendState
import com.obtatra.wfsender.waqt.HourMinute
import com.obtatra.wfsender.waqt.WaqtInput
import com.obtatra.wfsender.waqt.WaqtPrayers
import com.obtatra.wfsender.waqt.WaqtValues

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Formats the label on DayField's button as day, short month name and year; Locale.US keeps month
 * names in English whatever the device locale is.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)

@Composable
fun WaqtScreen(
    model: WaqtViewModel,
) {
    // These values decide whether sending is allowed, and they also feed every card, the conflict
    // line and the summary.
    val values by model.values.collectAsStateWithLifecycle()
    val sendState by model.sendState.collectAsStateWithLifecycle()

    WaqtImportDialogs(model)
    DisplayTabScreen(
        model = model,
        canSend = WaqtInput.isValid(values),
        trailingMenu = { enabled ->
            WaqtFileMenu(model, enabled && sendState !is SendState.Sending)
        },
    ) { locked ->
        MergePastEffect(model)
        // The index passed to each card is the prayer's position in NAMES, which TimeField also
        // uses to look up the period.
        WaqtPrayers.NAMES.forEachIndexed { index, name ->
            Card(Modifier.fillMaxWidth()) {
                WaqtCard(name, model, index, !locked, values)
            }
        }
        // timeConflict returns null when the times agree, so the status line appears only when
        // there is a conflict.
        WaqtInput.timeConflict(values)?.let { StatusLine(it, false) }
        WaqtSummary(values, model.district.collectAsStateWithLifecycle().value)
    }
}

/**
 * The Sunrise and Sunset summary, refreshed each minute, for today or for a day
 * picked by tapping it.
 */
@Composable
private fun WaqtSummary(
    values: WaqtValues,
    district: District,
) {
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    // Keyed on Unit, the loop starts once and runs until WaqtSummary leaves composition, which
    // cancels it; between ticks the summary can lag real time by up to a minute.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now = LocalDateTime.now()
        }
    }

    // A null day means the summary follows today's date, so it moves past midnight on the next
    // tick; a picked day stays fixed until Today clears it.
    var day by remember { mutableStateOf<LocalDate?>(null) }
    var pickingDay by remember { mutableStateOf(false) }

    Surface(
        onClick = { pickingDay = true },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val shown = day ?: now.toLocalDate()
            // The current time is passed even when another day is shown.
            WaqtInput.summary(values, now, shown, district).forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                "Tap to see the Sunrise and Sunset of another date.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    if (pickingDay) {
        val shown = day ?: now.toLocalDate()
        // The picker state exists only while the dialog is open, so each opening starts on the day
        // currently shown.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = HijriInput.toPickerMillis(shown),
        )
        DatePickerDialog(
            onDismissRequest = { pickingDay = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { day = HijriInput.dateFromPicker(it) }
                    pickingDay = false
                }) { Text("OK") }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    // Today clears the pick instead of storing today's date, so the summary goes
                    // back to following the clock.
                    TextButton(onClick = {
                        day = null
                        pickingDay = false
                    }) { Text("Today") }
                    TextButton(onClick = { pickingDay = false }) { Text("Cancel") }
                }
            },
        ) { DatePicker(state) }
    }
}

@Composable
internal fun TimeField(
    time: HourMinute?,
    index: Int,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (HourMinute) -> Unit,
) {
    var picking by remember { mutableStateOf(false) }
    // Stored times are 12-hour, and the prayer's period supplies am or pm for both the label and
    // the picker.
    val period = WaqtPrayers.period(index)

    OutlinedButton(
        onClick = { picking = true },
        modifier = modifier,
        enabled = enabled,
    ) {
        Text(
            if (time != null) {
                "${time.hour}:%02d $period".format(Locale.ROOT, time.minute)
            } else {
                "Set"
            }
        )
    }

    if (picking) {
        // An unset time opens at 12:00 in the prayer's period: for pm, 12 % 12 + 12 gives 12
        // (noon), and for am it gives 0 (midnight).
        val initial = time ?: HourMinute(12, 0)
        // The picker's state counts hours 0-23, built from the stored 12-hour value
        // and the prayer's period.
        val hour24 = initial.hour % 12 + if (period == "pm") 12 else 0
        val state = rememberTimePickerState(
            initialHour = hour24,
            initialMinute = initial.minute,
            is24Hour = false,
        )
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    // Back to 12-hour: 13:05 becomes 1:05 and 0:30 becomes 12:30.
                    val hour = state.hour % 12
                    onChange(HourMinute(if (hour == 0) 12 else hour, state.minute))
                    picking = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { picking = false }) { Text("Cancel") }
            },
            text = { TimePicker(state) },
        )
    }
}

@Composable
internal fun DayField(
    date: LocalDate,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (LocalDate) -> Unit,
) {
    var picking by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { picking = true }, modifier = modifier, enabled = enabled) {
        Text(date.format(DAY))
    }

    if (picking) {
        val state = rememberDatePickerState(
            initialSelectedDateMillis = HijriInput.toPickerMillis(date),
        )
        // onChange fires only on OK with a selected date; Cancel and dismissing leave the caller's
        // date unchanged.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onChange(HijriInput.dateFromPicker(it)) }
                    picking = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { picking = false }) { Text("Cancel") }
            },
        ) { DatePicker(state) }
    }
}
