/*
 * Builds the app's root composable and its top and bottom bars. WfSenderApp collects the current
 * page and every model's send state, folds the send states into one sending flag, and passes both,
 * with the drawer, the scope and the view models, to NavigationDrawerContent. It then shows any
 * license-file error as a dialog. ScaffoldTopBar splits the bar into title, navigation and
 * actions, which all read the same page State, and ScaffoldBottomBar draws the tabs only on tab
 * pages, disabled while sending.
 */
package com.obtatra.wfsender.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.AppViewModel
import com.obtatra.wfsender.BanglaViewModel
import com.obtatra.wfsender.ClockViewModel
import com.obtatra.wfsender.CreateViewModel
import com.obtatra.wfsender.HijriViewModel
import com.obtatra.wfsender.Page
import com.obtatra.wfsender.TimeViewModel
import com.obtatra.wfsender.WaqtViewModel
import com.obtatra.wfsender.license.LicenseStore
import com.obtatra.wfsender.send.SendState
import kotlinx.coroutines.CoroutineScope

/** Actions a page puts in the top bar before the bar's own; none unless given. */
class TopBarSlot(val actions: (@Composable RowScope.() -> Unit)? = null)

/** The app's root: the drawer, the bars and the page that [AppViewModel.page] names. */
@Composable
fun WfSenderApp(
    model: AppViewModel,
    create: CreateViewModel,
    time: TimeViewModel,
    clock: ClockViewModel,
    bangla: BanglaViewModel,
    hijri: HijriViewModel,
    waqt: WaqtViewModel,
) {
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    /**
     * Passed on as the State itself, so the bars read pageState.value in their own scopes.
     */
    val pageState = model.page.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Every model's state is collected, so any send that runs disables navigation.
    val sending = listOf(model.sendState, clock.sendState, bangla.sendState, hijri.sendState, waqt.sendState)
        .map { it.collectAsStateWithLifecycle().value }
        .any { it is SendState.Sending }
    /**
     * Created once per composition, with no actions.
     */
    val topBar = remember { TopBarSlot() }
    MaterialTheme {
        // NavigationDrawerContent returns a composable, which the trailing () calls right away.
        NavigationDrawerContent(
            sending, drawer, pageState, scope, model, topBar, create, context, clock, bangla, hijri, waqt, time,
        )()
        // Comes after the drawer inside the theme, so its dialog appears over the page.
        LicenseFileError(context)
    }
}

/** Why a license file that was opened was refused, until the user closes it. */
@Composable
private fun LicenseFileError(context: Context) {
    val store = LicenseStore.get(context)
    val error by store.fileError.collectAsStateWithLifecycle()
    // The dialog exists only while fileError holds a message; both closing paths call
    // dismissFileError.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = store::dismissFileError,
            confirmButton = { TextButton(onClick = store::dismissFileError) { Text("OK") } },
            title = { Text("The license was not installed") },
            text = { Text(message) },
        )
    }
}

@Composable
fun ScaffoldTopBar(
    pageState: State<Page>,
    scope: CoroutineScope,
    drawer: DrawerState,
    sending: Boolean,
    model: AppViewModel,
    topBar: TopBarSlot,
    create: CreateViewModel,
    context: Context,
) {
    TopAppBar(
        title = { TopBarTitle(pageState) },
        navigationIcon = { TopBarNavigation(scope, drawer, sending, model, pageState) },
        actions = { TopBarActions(topBar, scope, create, context, pageState) },
    )
}

/** The four tabs, shown on the tab pages; none can be opened while a send runs. */
@Composable
fun ScaffoldBottomBar(pageState: State<Page>, sending: Boolean, model: AppViewModel) {
    // Non-tab pages get no bottom bar at all.
    if (!pageState.value.isTab) return
    NavigationBar {
        // The tabs appear in Page's declaration order.
        Page.entries.filter { it.isTab }.forEach { tab ->
            NavigationBarItem(
                selected = pageState.value == tab,
                onClick = { model.openTab(tab) },
                enabled = !sending,
                icon = { Icon(TAB_ICONS.getValue(tab), contentDescription = null) },
                label = { Text(tab.name.lowercase().replaceFirstChar { it.uppercase() }) },
            )
        }
    }
}

/**
 * getValue throws for a tab with no icon, so every tab page needs an entry here.
 */
private val TAB_ICONS = mapOf(
    Page.CLOCK to Icons.Filled.Home,
    Page.BANGLA to Icons.Filled.DateRange,
    Page.HIJRI to Icons.Filled.Star,
    Page.WAQT to Icons.AutoMirrored.Filled.List,
)
