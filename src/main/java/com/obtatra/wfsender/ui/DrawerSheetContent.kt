/*
 * Renders the navigation drawer's contents as a heading plus one item per menu page. Tapping an
 * item closes the drawer in a coroutine and asks the model to open that page. The close is
 * launched rather than awaited, so openMenuPage runs at once without waiting for the drawer to
 * finish closing.
 */
package com.obtatra.wfsender.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtatra.wfsender.AppViewModel
import com.obtatra.wfsender.Page
import com.obtatra.wfsender.about.About
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drawer body: app title followed by the menu pages.
@Composable
internal fun ColumnScope.DrawerSheetContent(
    scope: CoroutineScope,
    drawer: DrawerState,
    model: AppViewModel,
) {
    // The heading text comes from About.APP_NAME, so changing the name there changes the drawer
    // title too.
    Text(
        text = About.APP_NAME,
        modifier = Modifier.padding(
            horizontal = 28.dp,
            vertical = 20.dp,
        ),
        style = MaterialTheme.typography.titleLarge,
    )
    // Each Triple is destructured into page, icon and label. Every item passes selected = false,
    // so no entry is highlighted whatever page is showing, and the icons have no content
    // description.
    listOf(
        Triple(Page.UTILS, Icons.Filled.Build, "Utils"),
        Triple(Page.SETTINGS, Icons.Filled.Settings, "Settings"),
        Triple(Page.ABOUT, Icons.Filled.Info, "About"),
    ).forEach { (page, icon, label) ->
        NavigationDrawerItem(
            label = { Text(label) },
            selected = false,
            onClick = {
                scope.launch { drawer.close() }
                model.openMenuPage(page)
            },
            modifier = Modifier.padding(horizontal = 12.dp),
            icon = { Icon(imageVector = icon, contentDescription = null) },
        )
    }
}
