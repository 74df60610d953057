package com.obtatra.wfsender

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.assertCountEquals
import com.obtatra.wfsender.start.Host
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as a user meets it: the first page, its bars, and the pages the code leads to. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val process = FreshProcess()

    @Test
    fun startsOnTheClockTabAndOpensEveryPage() {
        val activity = Host.launch().get()
        // The test expects exactly two nodes reading "Clock" when the app opens on its Clock tab.
        compose.onAllNodesWithText("Clock").assertCountEquals(2)
        compose.onNodeWithText("Waqt").performClick()
        compose.onNodeWithText("Fajr").assertExists()
        // A swipe to the right opens the menu, whose items are then clicked by their text.
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("Utils").performClick()
        // The phone's Back on the Send page opens Utils, as the top bar's arrow does.
        compose.onNodeWithText("Send a package").performClick()
        // Lets the Send page finish composing, so Back acts on that page and not on the one before
        // it.
        compose.waitForIdle()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Create a package").assertExists()
        compose.onNodeWithText("Set the time").performClick()
        compose.onNodeWithText("Phone time").assertExists()
    }

    @Test
    fun aTabTakesItsValuesBeforeItConnects() {
        Host.launch()
        compose.onNodeWithText("Hijri").performClick()
        // Next stays off while the month and the year are still unset.
        compose.onNodeWithText("Next").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Hijri month").performScrollTo().performClick()
        compose.onNodeWithText("Ramadan").performScrollTo().performClick()
        compose.onNodeWithText("Hijri year").performTextInput("1449")
        // Waits until the tab shows the chosen month and the typed year together before Next is
        // checked again.
        compose.awaitText("Ramadan 1449", substring = true)
        compose.onNodeWithText("Next").performScrollTo().assertIsEnabled().performClick()
        // With no display reachable, Next leads to the request to join the display's Wi-Fi.
        compose.onNodeWithText("Connect to the display WiFi").assertExists()
    }
}
