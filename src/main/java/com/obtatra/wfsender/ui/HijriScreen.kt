/*
 * Builds the Hijri tab from the view model's collected values: a month start date, a Hijri month,
 * a year typed as text and a lower-half choice, plus a summary of what the display will show. Each
 * input writes back through a model setter, and the screen recomposes from the new state. The only
 * local state is the picker and menu open flags and the summary's clock. DisplayTabScreen supplies
 * a locked flag that disables every input, and it allows sending only when a month is chosen and
 * the year text parses.
 */
package com.obtatra.wfsender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.HijriViewModel
import com.obtatra.wfsender.hijri.HijriInput
import com.obtatra.wfsender.hijri.HijriMonths
import com.obtatra.wfsender.hijri.HijriStart
import com.obtatra.wfsender.hijri.LowerHalf
import com.obtatra.wfsender.location.District
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Uses Locale.US so the month abbreviation is always English, whatever the device locale.
 */
private val DATE_TEXT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)
/**
 * A 24-hour clock with two-digit hours and minutes, so a time such as 18:05 never shows AM or PM.
 */
private val TIME_TEXT = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

/** Hijri tab. */
@Composable
fun HijriScreen(model: HijriViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes the
    // whole tab.
    val values by model.values.collectAsStateWithLifecycle()
    // The model keeps the raw text so partial or invalid typing is not lost, and the year is
    // parsed again on every recomposition, giving null whenever HijriInput.parseYear rejects the
    // text.
    val year = HijriInput.parseYear(values.yearText)
    val month = values.month
    // Both month and year must be non-null before sending is allowed.
    DisplayTabScreen(
        model = model,
        canSend = month != null && year != null,
    ) { locked ->
        val monthStart = values.monthStart

        DateField(monthStart, enabled = !locked, onChange = model::setDate)
        MonthField(month, enabled = !locked, onChange = model::setMonth)
        // An empty year is not marked as an error, yet it still blocks sending through canSend;
        // only non-empty text that fails to parse shows the error state and hint.
        OutlinedTextField(
            value = values.yearText,
            onValueChange = model::setYearText,
            label = { Text("Hijri year") },
            supportingText = if (values.yearText.isNotEmpty() && year == null) {
                { Text("Enter a valid year") }
            } else {
                // Passing null removes the supporting-text slot, so the field does not keep blank
                // space under it.
                null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !locked,
            isError = values.yearText.isNotEmpty() && year == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Text(
            "Lower half",
            style = MaterialTheme.typography.titleSmall,
        )
        // selectableGroup, together with a selectable Row using Role.RadioButton, makes each whole
        // row the touch target, and accessibility services announce the rows as one radio group.
        Column(
            modifier = Modifier.selectableGroup(),
        ) {
            // Rows follow the declaration order of LowerHalf, and a row counts as selected when
            // its entry equals values.lowerHalf.
            LowerHalf.entries.forEach { half ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = values.lowerHalf == half,
                            onClick = { model.setLowerHalf(half) },
                            enabled = !locked,
                            role = Role.RadioButton,
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The onClick is null so the button takes no clicks of its own, and the row's
                    // selectable handles the tap.
                    RadioButton(selected = values.lowerHalf == half, onClick = null, enabled = !locked)
                    Text(half.label, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        Summary(
            monthStart = monthStart,
            month = month,
            year = year,
            district = model.district.collectAsStateWithLifecycle().value,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateField(date: LocalDate, enabled: Boolean, onChange: (LocalDate) -> Unit) {
    // The dialog is composed only while this flag is true, so each opening creates a fresh picker
    // state that starts at the current date.
    var showPicker by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { showPicker = true },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    ) {
        IconLabel(Icons.Filled.DateRange, "Month start date: ${date.format(DATE_TEXT)}")
    }
    if (showPicker) {
        // HijriInput.toPickerMillis and dateFromPicker convert between LocalDate and the picker's
        // milliseconds in both directions.
        val state = rememberDatePickerState(initialSelectedDateMillis = HijriInput.toPickerMillis(date))
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { onChange(HijriInput.dateFromPicker(it)) }
                        showPicker = false
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showPicker = false }) { Text("Cancel") }
            },
        ) {
            DatePicker(state = state)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MonthField(month: Int?, enabled: Boolean, onChange: (Int) -> Unit) {
    // Every use of this flag is combined with enabled, so locking the tab hides an open menu even
    // if the flag is still true.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
    ) {
        // The field is read-only with an empty onValueChange, and the PrimaryNotEditable anchor
        // makes a tap open the menu instead of a keyboard.
        OutlinedTextField(
            value = month?.let { HijriMonths.NAMES[it - 1] }.orEmpty(),
            onValueChange = {},
            readOnly = true,
            enabled = enabled,
            label = { Text("Hijri month") },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && enabled)
            },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = enabled),
        )
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
        ) {
            // Passing index + 1 keeps the stored month 1-based, matching the lookup on the field's
            // value.
            HijriMonths.NAMES.forEachIndexed { index, name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onChange(index + 1)
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
private fun Summary(monthStart: LocalDate, month: Int?, year: Int?, district: District) {
    // The value is captured at first composition and then advanced by the loop below; the loop
    // runs once per Summary in the composition and is cancelled when Summary leaves it.
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            // The day number and warning can lag up to 30 seconds behind the real clock.
            delay(30_000)
            now = LocalDateTime.now()
        }
    }
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // With no month or no parsed year, the surface stays as an empty padded box.
            if (month != null && year != null) {
                // The counter start depends on today's date and the district as well as on
                // monthStart, so it is recomputed from the refreshed now.
                val counterStart = HijriStart.counterStart(monthStart, now.toLocalDate(), district)
                Text(
                    text = "The display shows: ${HijriInput.dayNumber(counterStart, now)} ${HijriMonths.NAMES[month - 1]} $year",
                    style = MaterialTheme.typography.titleMedium,
                )
                // Only the time part of the counter start is shown.
                Text(
                    text = "The date changes every day at ${counterStart.format(TIME_TEXT)} (Maghrib, ${district.name}).",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This is a warning only: it is shown as not ok, and sending is not blocked.
                if (HijriInput.dateIsFar(monthStart, now.toLocalDate())) {
                    // dateIsFar is checked against now's date, so the warning can appear or vanish
                    // when the periodic refresh moves now past midnight.
                    StatusLine(HijriInput.DATE_WARNING, ok = false)
                }
            }
        }
    }
}
