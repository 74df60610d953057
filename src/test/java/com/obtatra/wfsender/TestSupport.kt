/*
 * Shared helpers for the Robolectric tests. job calls a tab's private prepareSend by reflection.
 * programSender builds the same sender chain the app uses, over plain loopback sockets. awaitText
 * lets the app run until a text shows and prints the whole tree if it never does. FreshProcess
 * clears the app's singletons and the view model factory's cached instance before each test, so
 * every test builds them anew against its own Application.
 */
package com.obtatra.wfsender

import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.obtatra.wfsender.protocol.CardConnector
import com.obtatra.wfsender.protocol.CardSender
import com.obtatra.wfsender.protocol.ProgramSender
import com.obtatra.wfsender.protocol.SafeSender
import com.obtatra.wfsender.protocol.UdpConnector
import com.obtatra.wfsender.start.Host
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import com.obtatra.wfsender.hijri.ScheduleSetting
import com.obtatra.wfsender.license.LicenseStore
import com.obtatra.wfsender.location.LocationSetting
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource

/** The SendJob a tab's own prepareSend returns: a send begins here, behind the license check. */
fun DisplayViewModel.job(): SendJob? =
    DisplayViewModel::class.java.getDeclaredMethod("prepareSend").apply { isAccessible = true }.invoke(this) as SendJob?

/** The senders as DisplayViewModel.send joins them, over plain loopback sockets. */
fun programSender(note: (String) -> Unit = {}) = ProgramSender(
    SafeSender(UdpConnector { DatagramSocket() }, timeoutMs = 500),
    CardSender(CardConnector { host, port, timeout -> Socket().apply { connect(InetSocketAddress(host, port), timeout) } }),
    note,
)

/** Waits, letting the app work, until a node shows [text] (or a text with it, when [substring]). */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) {
    // runUntil returns false when its time runs out without the text showing.
    val shown = Host.runUntil { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    // On failure, the message prints the whole semantics tree, so the test log shows what was on
    // screen instead.
    assertTrue("\"$text\" is not shown in\n${onAllNodes(isRoot()).printToString(Int.MAX_VALUE)}", shown)
}

/**
 * Each test in a process of its own, as on a phone: the app's singletons start anew, and so does
 * the view model factory, which would otherwise build every later view model with the first
 * test's Application.
 */
class FreshProcess : ExternalResource() {
    override fun before() {
        // The static fields holding each singleton, plus the one where the view model factory
        // keeps its cached instance.
        val singletons = listOf(LicenseStore::class.java, LocationSetting::class.java, ScheduleSetting::class.java)
            .map { it.getDeclaredField("instance") } +
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        // Static fields take null as their object; setting them to null makes the next access
        // build a new instance.
        singletons.forEach { it.apply { isAccessible = true }.set(null, null) }
    }
}
