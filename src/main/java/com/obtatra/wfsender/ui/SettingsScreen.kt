/*
 * Builds the settings page as one scrolling column: a district picker, a note on what the district
 * affects, a link to the schedule table, and one reminder dropdown per tab. The district field
 * reads a StateFlow from the shared location setting. Picking an entry writes through
 * location.set, and the field changes only when that flow emits the new value. Each reminder
 * dropdown instead keeps its own remembered value, seeded from stored settings and saved at once
 * on each pick.
 */
package com.obtatra.wfsender.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obtatra.wfsender.location.Districts
import com.obtatra.wfsender.location.LocationSetting
import com.obtatra.wfsender.notify.EndCheck
import com.obtatra.wfsender.notify.EndNotice
import com.obtatra.wfsender.notify.NoticeSettings

@Composable
fun SettingsScreen(onOpenTable: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val location = LocationSetting.get(context)
    // Collection pauses while the lifecycle is below the default active state, and current always
    // holds the flow's latest district.
    val current by location.district.collectAsStateWithLifecycle()
    // This is plain remember, so the menu's open state is lost on configuration changes.
    var expanded by remember { mutableStateOf(false) }

    // System back leaves Settings through onBack.
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it },
        ) {
            // The field is read-only with an empty onValueChange, so it only displays the choice.
            // The PrimaryNotEditable anchor lets a tap on it open the menu.
            OutlinedTextField(
                value = current.name,
                onValueChange = {},
                readOnly = true,
                label = { Text("District") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable),
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Each entry shows the name and the offset. A click persists the district and
                // closes the menu. The field then follows the flow, not any local copy.
                Districts.all.forEach { district ->
                    DropdownMenuItem(
                        text = { Text("${district.name}, ${district.offsetText}") },
                        onClick = {
                            location.set(district)
                            expanded = false
                        },
                    )
                }
            }
        }
        // Repeats the selected district's offset under the picker, and updates with current.
        Text(current.offsetText, style = MaterialTheme.typography.bodyMedium)

        Text(
            "The location changes Sunrise and Sunset on the Waqt display, the " +
                "time of the Hijri date change (Maghrib), and the Magrib time of " +
                "\"+ Add a change\". Send the Waqt and Hijri programs again after " +
                "you change it.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The table is reached only through the caller's onOpenTable callback.
        ScheduleLink(onOpenTable)

        // Its texts and dropdowns are emitted straight into this Column, so they share its 12 dp
        // spacing and scrolling.
        NotificationSettings()
    }
}

/**
 * The end reminders: when to show a notification before the program that is on
 * the display ends, one dropdown per tab.
 */
@Composable
private fun NotificationSettings() {
    val context = LocalContext.current
    // Fetched once while this composable stays in composition, and shared by every tab's dropdown.
    val settings = remember { EndCheck.settings(context) }

    Text(
        "Notifications",
        modifier = Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "When to show a notification before the program on the display ends.",
        style = MaterialTheme.typography.bodyMedium,
    )

    // Inside the loop, days and open are remembered by position, one pair per tab. Days is read
    // from settings only on first composition, so a stored value changed elsewhere appears only
    // after this screen is composed again.
    EndNotice.TABS.forEach { tab ->
        var days by remember { mutableStateOf(settings.days(tab)) }
        var open by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = open,
            onExpandedChange = { open = it },
        ) {
            OutlinedTextField(
                value = NoticeSettings.label(days),
                onValueChange = {},
                readOnly = true,
                label = { Text(NoticeSettings.label(tab)) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable),
            )
            ExposedDropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
            ) {
                for (choice in NoticeSettings.CHOICES) {
                    // The local days is set before setDays, so the field label changes on this
                    // click without reading storage back.
                    DropdownMenuItem(
                        text = { Text(NoticeSettings.label(choice)) },
                        onClick = {
                            days = choice
                            settings.setDays(tab, choice)
                            open = false
                        },
                    )
                }
            }
        }
    }

    // Without the notification permission the reminders have nowhere to show.
    if (!EndCheck.canNotify(context)) {
        // Shown only while canNotify is false, and nothing replaces it once notifications are
        // allowed.
        StatusLine(
            "Notifications are off for Masjid Clock. Turn them on in the" +
                " Android settings.",
            ok = false,
        )
    }
}
