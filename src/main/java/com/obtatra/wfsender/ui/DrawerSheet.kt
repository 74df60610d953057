/*
 * Wraps the drawer body in a modal drawer sheet bound to the given drawer state, passing scope and
 * model straight through.
 */
package com.obtatra.wfsender.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import com.obtatra.wfsender.AppViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DrawerSheet(
    drawer: DrawerState,
    scope: CoroutineScope,
    model: AppViewModel,
) {
    ModalDrawerSheet(
        drawerState = drawer,
    ) {
        DrawerSheetContent(scope, drawer, model)
    }
}
