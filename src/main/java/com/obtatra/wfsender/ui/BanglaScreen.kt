/*
 * Renders the Bangla tab: a year field whose text lives in the view model, and a summary card
 * shown only once that text parses as a year. The parse result also tells DisplayTabScreen whether
 * sending is allowed, and its locked flag disables the field. The card keeps its own copy of
 * today's date and asks banglaSummary for the date to display and any warning.
 */
package com.obtatra.wfsender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.BanglaViewModel
import com.obtatra.wfsender.bangla.BanglaText
import com.obtatra.wfsender.bangla.banglaSummary
import com.obtatra.wfsender.hijri.HijriInput
import kotlinx.coroutines.delay
import java.time.LocalDate

@Composable
fun BanglaScreen(model: BanglaViewModel) {
    // The text is collected from the view model's flow and edits go back through setYearText, so
    // the field has no local state.
    val yearText by model.yearText.collectAsStateWithLifecycle()
    // Null covers both an empty field and unparsable text, so it drives both the send flag and the
    // error display.
    val yearValue = HijriInput.parseYear(yearText)
    DisplayTabScreen(model, yearValue != null) { locked ->
        OutlinedTextField(
            value = yearText,
            onValueChange = model::setYearText,
            modifier = Modifier.fillMaxWidth(),
            enabled = !locked,
            label = { Text("Bangla year") },
            supportingText = if (yearText.isNotEmpty() && yearValue == null) {
                { Text("Enter a valid year.") }
            } else {
                // Empty text shows no error, but since yearValue is null, sending stays disabled.
                null
            },
            isError = yearText.isNotEmpty() && yearValue == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )

        if (yearValue != null) {
            BanglaSummary(yearValue)
        }
    }
}

@Composable
private fun BanglaSummary(year: Int) {
    // remember keeps the date across recompositions; it starts as the date at first composition.
    var today by remember { mutableStateOf(LocalDate.now()) }
    // Re-read the date once a minute so the summary follows the day change.
    LaunchedEffect(Unit) {
        // The loop ends only when BanglaSummary leaves composition and the effect's coroutine is
        // cancelled; keying on Unit keeps it running when the year changes.
        while (true) {
            delay(60_000)
            today = LocalDate.now()
        }
    }
    val summary = banglaSummary(year, today)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Date and warning are independent, so the card may show either, both or neither.
            summary.date?.let {
                Text(
                    "The display shows: ${it.day} ${it.month} ${it.year}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(BanglaText.CHANGE_TIME, style = MaterialTheme.typography.bodyMedium)
            }
            summary.warning?.let { StatusLine(it, ok = false) }
        }
    }
}
