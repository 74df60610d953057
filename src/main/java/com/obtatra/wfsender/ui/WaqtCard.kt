/*
 * Draws one prayer's card on the Waqt tab: a row for today's time, one row for each dated change
 * to that prayer, and an add button. Every edit goes straight to WaqtViewModel, by prayer index or
 * by position in the full changes list. The card keeps no state of its own and redraws from values
 * each time.
 */
package com.obtatra.wfsender.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtatra.wfsender.WaqtViewModel
import com.obtatra.wfsender.waqt.WaqtValues

/** One prayer's card on the Waqt tab: its time today and its changes. */
@Composable
internal fun WaqtCard(name: String, model: WaqtViewModel, prayer: Int, enabled: Boolean, values: WaqtValues) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(name, style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Weights 1.2f and 1f match the DayField and TimeField weights in the change rows, so
            // the columns line up.
            Text("Today", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1.2f))
            // Every edit control is disabled while the tab is locked.
            TimeField(values.times[prayer], prayer, enabled, Modifier.weight(1f)) { m ->
                model.setTime(prayer, m)
            }
            // Empty space keeps column alignment with the change rows.
            Spacer(Modifier.size(48.dp))
        }

        // withIndex comes before filter and sort, so i stays the position in the full changes list
        // that setChange and removeChange expect. Sorting by date changes only the display order.
        values.changes.withIndex()
            .filter { it.value.prayer == prayer }
            .sortedBy { it.value.date }
            .forEach { (i, ch) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // copy keeps the change's prayer and time and replaces only the date; the next
                    // line does the same for the time.
                    DayField(ch.date, enabled, Modifier.weight(1.2f)) { d -> model.setChange(i, ch.copy(date = d)) }
                    TimeField(ch.time, prayer, enabled, Modifier.weight(1f)) { m -> model.setChange(i, ch.copy(time = m)) }
                    // Removing shifts the positions of later changes, but withIndex computes them
                    // again on the next recomposition.
                    IconButton(onClick = { model.removeChange(i) }, enabled = enabled) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete")
                    }
                }
            }
        // The new change takes its place in the date order from the sorting above, not at the
        // bottom.
        TextButton(onClick = { model.addChange(prayer) }, enabled = enabled) {
            // The icon has no description because the text beside it labels the button.
            Icon(Icons.Default.Add, contentDescription = null)
            Text("Add change")
        }
    }
}
