/*
 * Chooses the top bar's leading button from the current page's isTab flag. It shows either a menu
 * icon that opens the drawer or a back arrow that calls model.back.
 */
package com.obtatra.wfsender.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obtatra.wfsender.AppViewModel
import com.obtatra.wfsender.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tab pages open the drawer; other pages navigate back. Disabled while sending.
@Composable
internal fun TopBarNavigation(
    scope: CoroutineScope,
    drawer: DrawerState,
    sending: Boolean,
    model: AppViewModel,
    page: State<Page>,
) {
    if (page.value.isTab) {
        // Opening the drawer is launched in the given scope because the click handler itself is
        // not a coroutine. The button ignores taps while sending is true.
        IconButton(
            onClick = { scope.launch { drawer.open() } },
            enabled = !sending,
        ) {
            Icon(imageVector = Icons.Filled.Menu, contentDescription = null)
        }
    } else {
        // Back is a method reference, so it runs directly on the click with no coroutine involved.
        IconButton(
            onClick = model::back,
            enabled = !sending,
        ) {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
