/*
 * Builds the confirm button for a date-picker dialog. Tapping it stores the picked day in the
 * shared state and closes the dialog by clearing the open flag.
 */
package com.obtatra.wfsender.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtatra.wfsender.hijri.HijriInput
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * If the picker has no selected date, tapping only closes the dialog and the day keeps its earlier
 * value.
 */
private fun waqtSummaryTextButton(
    state: DatePickerState,
    now: MutableState<LocalDateTime>,
    day: MutableState<LocalDate?>,
    open: MutableState<Boolean>,
): @Composable (() -> Unit) = {
    TextButton(
        onClick = {
            state.selectedDateMillis?.let { millis ->
                val picked = HijriInput.dateFromPicker(millis)
                // A pick equal to the current day of now is stored as null, the same as having no
                // day set.
                day.value = if (picked == now.value.toLocalDate()) null else picked
            }
            open.value = false
        },
    ) { Text("Set date") }
}
