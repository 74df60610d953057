package com.obtatra.wfsender

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.obtatra.wfsender.clock.ClockM5
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.pkg.PackageWriter
import com.obtatra.wfsender.protocol.FailureReason
import com.obtatra.wfsender.protocol.HdsExport
import com.obtatra.wfsender.protocol.ProgramTransfer
import com.obtatra.wfsender.protocol.SendResult
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.send.SendLog
import com.obtatra.wfsender.send.SendState
import com.obtatra.wfsender.send.sendCard
import com.obtatra.wfsender.start.Host
import com.obtatra.wfsender.stubs.FakeCard
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that reach the card, run against the card stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class CardJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val process = FreshProcess()

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var card: FakeCard
    /**
     * A getter rather than a stored value, since tmp.root exists only once the TemporaryFolder
     * rule has run.
     */
    private val received get() = File(tmp.root, "card")

    @Before
    fun startCard() {
        card = FakeCard(received)
    }

    @After
    fun stopCard() = card.close()

    @Test
    fun utilsTimeSetsTheDisplayClock() {
        Host.launch()
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText("Utils").performClick()
        compose.onNodeWithText("Set the time").performClick()
        compose.awaitText("WF5_FAKE01")
        compose.onNodeWithText("Set time on display").performScrollTo().performClick()
        compose.awaitText("The display clock is set to", substring = true)
        assertNotNull(card.clockSetTo)
    }

    @Test
    fun aTabSaysWhichDisplayIsConnectedAndWhenItsClockGetsNoAnswer() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cards", Context.MODE_PRIVATE)
            .edit().putString("list", "WF5_FAKE01\tHIJRI").commit()
        Host.launch()
        compose.awaitText("Hijri display connected")
        compose.onNodeWithText("This display shows another program. Sending replaces it.").assertExists()
        // Set only after the connection is shown, so it affects just the time request that
        // follows.
        card.silentUdp = true
        compose.onNodeWithText("Next").performScrollTo().performClick()
        compose.onNodeWithText("Set time on display").performScrollTo().performClick()
        compose.awaitText(Messages.TIME_NO_ANSWER)
    }

    @Test
    fun noSendWithoutALicense() {
        val clock = Host.launch().get().viewModels<ClockViewModel>().value
        // runUntil returns whether the condition became true, so the test fails if the display was
        // never found.
        assertTrue(Host.runUntil { clock.connection.value == ConnectionStatus.DISPLAY_FOUND })
        // This fresh process holds no license, so send has to stop before any frame goes out.
        clock.send()
        Host.runUntil(2_000) { false }
        assertEquals(SendState.Idle, clock.sendState.value)
        assertEquals(0, card.received)
    }

    @Test
    fun aTabProgramReachesTheCardAsSent() {
        val clock = ClockViewModel(ApplicationProvider.getApplicationContext())
        val job = clock.job()!!
        val export = job.makeExport()
        // log::note passes the sender's notes into the log, and finish adds the result line that
        // the last assert looks for.
        val log = SendLog(job.logHeader(export), "0.7.33", "15")
        val result = programSender(log::note).send(export, log)
        log.finish(result)
        assertEquals(SendResult.Success, result)
        assertArrayEquals(export.screen, File(received, "screen.hds").readBytes())
        assertArrayEquals(export.program, File(received, "progam.hds").readBytes())
        // The whole log text is the assert message, so a failure prints it.
        assertTrue(log.text(), log.text().contains("Result: SUCCESS"))
    }

    @Test
    fun aCardSilentOnUdpGetsTheNormalForm() {
        card.silentUdp = true
        val export = HdsExport(ClockM5.screen, ClockM5.program)
        val notes = mutableListOf<String>()
        assertEquals(SendResult.Success, programSender { notes += it }.send(export))
        // The only note is the sender's report that it fell back from the UDP form to the TCP
        // form.
        assertEquals(listOf("The card did not answer the safe form (UDP). The normal form (TCP)."), notes)
        // The normal form carries the block count in bytes 9-10 of the program.
        val sent = ProgramTransfer.frames(export, 1).size - 3
        val program = File(received, "progam.hds").readBytes()
        // Byte 9 is the high byte and byte 10 the low byte: 0x00 and 0x09 read as 9.
        assertEquals(sent, (program[9].toInt() shl 8) or program[10].toInt())
        // Everything from byte 11 on must arrive unchanged; only the bytes before it are left out
        // of the comparison.
        assertArrayEquals(export.program.copyOfRange(11, export.program.size), program.copyOfRange(11, program.size))
    }

    @Test
    fun aRefusedFrameEndsTheSendWithItsCode() {
        card.refuseStatus = 0x0A
        val result = programSender().send(HdsExport(ClockM5.screen, ClockM5.program))
        assertEquals(FailureReason.REJECTED, (result as SendResult.Failed).reason)
        assertEquals(
            "The display rejected the program (code 0x0A). Tap \"Share log\" and send the log to the developer of the app.",
            Messages.forResult(result, madeByApp = true),
        )
        assertEquals(0, card.received)
    }

    @Test
    fun anOpenedPackageIsImportedAndSent() {
        // The process starts before any activity, so the package can be written into the app's
        // cache and handed over as a content URI.
        Host.startProcess()
        val app = ApplicationProvider.getApplicationContext<Context>()
        val file = File(app.cacheDir, "share/Friday.hdpkg").apply { parentFile!!.mkdirs() }
        val export = HdsExport(ClockM5.screen, ClockM5.program)
        PackageWriter.write(export, file.outputStream())
        // The authority has to match the app's FileProvider; the URI then arrives with
        // ACTION_VIEW, the way a file manager opens a file.
        val uri = FileProvider.getUriForFile(app, "com.obtatra.wfsender.files", file)
        val model = Host.launch(Intent(Intent.ACTION_VIEW, uri)).get().viewModels<AppViewModel>().value
        // The import error is the assert message, so a failed import says why.
        assertTrue("${model.importError.value}", Host.runUntil { model.site.value != null })
        assertEquals(Page.SEND, model.page.value)
        // Once the import is done, the Send page names the package and the display size read from
        // it.
        compose.awaitText("Display: Friday — 384 × 64")
        compose.onNodeWithText("Set time on display").performScrollTo().performClick()
        compose.awaitText("The display clock is set to", substring = true)
        val site = model.site.value!!
        assertEquals("Friday", site.name)
        // sendCard takes the site's only card (single fails unless there is exactly one), the
        // loopback senders and a listener that ignores every event.
        assertEquals(SendResult.Success, sendCard(site.cards.single(), programSender(), object : com.obtatra.wfsender.protocol.SendListener {}))
        assertArrayEquals(export.program, File(received, "progam.hds").readBytes())
    }
}
