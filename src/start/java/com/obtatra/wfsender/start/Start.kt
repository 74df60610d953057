package com.obtatra.wfsender.start

import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.obtatra.wfsender.ClockViewModel
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.stubs.FakeCard
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (README): the card stand-in on this machine, then MainActivity in
 * Robolectric, its host, and what the first screen shows.
 */
fun main() {
    val result = FakeCard(File("target/fake-card")).use { JUnitCore().run(FirstScreen::class.java) }
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Runs the app in Robolectric for [main]; not a test. */
@RunWith(RobolectricTestRunner::class)
class FirstScreen {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun show() {
        val app = Host.launch().get()
        // The first screen once the connection check has looked at the phone's Wi-Fi.
        Host.runUntil(5_000) { app.viewModels<ClockViewModel>().value.connection.value == ConnectionStatus.DISPLAY_FOUND }
        compose.waitForIdle()
        // An unlimited depth prints every nested node, not just the top levels.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
