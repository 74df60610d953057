/*
 * Builds the app shell as a composable function object: a modal navigation drawer around a
 * scaffold with top and bottom bars, whose body shows the screen for the current page. The page is
 * read from a State, so changing it recomposes the shell and swaps the body screen. The view
 * models and flags passed to the constructor are handed on to the bars and screens. Screens
 * receive back and open-page callbacks built from the app view model.
 */
package com.obtatra.wfsender.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obtatra.wfsender.AppViewModel
import com.obtatra.wfsender.BanglaViewModel
import com.obtatra.wfsender.ClockViewModel
import com.obtatra.wfsender.CreateViewModel
import com.obtatra.wfsender.HijriViewModel
import com.obtatra.wfsender.Page
import com.obtatra.wfsender.TimeViewModel
import com.obtatra.wfsender.WaqtViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing a composable function type lets an instance be passed or called wherever a plain
 * composable lambda is expected.
 */
class NavigationDrawerContent(
    private val sending: Boolean,
    private val drawer: DrawerState,
    private val pageState: State<Page>,
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val topBar: TopBarSlot,
    private val create: CreateViewModel,
    private val context: Context,
    private val clock: ClockViewModel,
    private val bangla: BanglaViewModel,
    private val hijri: HijriViewModel,
    private val waqt: WaqtViewModel,
    private val time: TimeViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val isTab = pageState.value.isTab
        // Swipe gestures on the drawer work only on tab pages while nothing is being sent, so
        // sending locks the drawer against swipes.
        ModalNavigationDrawer(drawerContent = { DrawerSheet(drawer, scope, model) }, drawerState = drawer, gesturesEnabled = isTab && !sending) {
            Scaffold(
                topBar = { ScaffoldTopBar(pageState, scope, drawer, sending, model, topBar = topBar, create = create, context = context) },
                bottomBar = { ScaffoldBottomBar(pageState, sending, model) },
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding), contentAlignment = Alignment.TopStart) {
                    when (pageState.value) {
                        Page.CLOCK -> ClockScreen(clock)
                        Page.BANGLA -> BanglaScreen(bangla)
                        Page.HIJRI -> HijriScreen(hijri)
                        Page.WAQT -> WaqtScreen(waqt)
                        // Keying remember on model keeps the same callback objects across
                        // recompositions and rebuilds them only when a different view model is
                        // passed.
                        Page.UTILS -> UtilsScreen(remember(model) { OpenPageFunction(model) }, remember(model) { BackFunction(model) })
                        Page.SEND -> SendScreen(model)
                        Page.CREATE -> CreateScreen(create, remember(model) { BackFunction(model) })
                        Page.TIME -> TimeScreen(time, remember(model) { BackFunction(model) })
                        // The settings screen's forward action opens the TABLE page, which the
                        // branch below renders as ScheduleScreen.
                        Page.SETTINGS -> SettingsScreen(remember(model) { { model.openMenuPage(Page.TABLE) } }, remember(model) { BackFunction(model) })
                        Page.TABLE -> ScheduleScreen(remember(model) { BackFunction(model) })
                        Page.ABOUT -> AboutScreen(remember(model) { BackFunction(model) })
                    }
                }
            }
        }
    }
}
