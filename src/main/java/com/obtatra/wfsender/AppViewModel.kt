package com.obtatra.wfsender

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Network
import android.net.Uri
import android.os.Build

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.obtatra.wfsender.license.LicenseStore
import com.obtatra.wfsender.net.CardNetwork
import com.obtatra.wfsender.net.ConnectionCheck
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.protocol.CardClock
import com.obtatra.wfsender.protocol.CardSender
import com.obtatra.wfsender.protocol.ClockFailure
import com.obtatra.wfsender.protocol.ClockResult
import com.obtatra.wfsender.protocol.ProgramSender
import com.obtatra.wfsender.protocol.SafeSender
import com.obtatra.wfsender.protocol.SendListener
import com.obtatra.wfsender.protocol.SendResult
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.send.SendGate
import com.obtatra.wfsender.send.SendLog
import com.obtatra.wfsender.send.SendState
import com.obtatra.wfsender.send.TimeStep
import com.obtatra.wfsender.send.sendCard
import com.obtatra.wfsender.site.Card
import com.obtatra.wfsender.site.ImportException
import com.obtatra.wfsender.site.Site
import com.obtatra.wfsender.site.ZipImporter
import com.obtatra.wfsender.time.WallClock

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the app's state — which page is showing, the imported site and selected card,
 * the card connection, and the send in progress.
 *
 * Screens observe its [StateFlow]s and render; they don't decide flow.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    // ── orchestration, not rendered ──

    /** The running connection check and its polling job, if any. */
    private var check: ConnectionCheck<Network>? = null
    private var checkJob: Job? = null

    private val siteDir = File(app.filesDir, "site")
    private val importer = ZipImporter()
    /**
     * Started at construction and stopped in onCleared.
     */
    private val network = CardNetwork(app).apply { start() }
    private val gate = SendGate.APP
    private val prefs: SharedPreferences = app.getSharedPreferences("app", Context.MODE_PRIVATE)

    /** The last tab opened; [back] returns here from a page without a parent. */
    private var lastTab: Page = Page.start(prefs.getString(LAST_TAB, null))

    // ── state the UI observes ──

    /** Where the user is. Starts on the page picked from the last saved tab. */
    private val _page = MutableStateFlow(lastTab)
    val page: StateFlow<Page> = _page

    /** The imported site, or null if none has been imported yet. */
    private val _site = MutableStateFlow(ZipImporter.load(siteDir))
    val site: StateFlow<Site?> = _site

    /** User-facing message when an import fails on the Send Card screen. */
    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError

    /** The card selected for sending. */
    private val _selectedCard = MutableStateFlow(_site.value?.cards?.firstOrNull())
    val selectedCard: StateFlow<Card?> = _selectedCard

    /** What we know about the selected card's Wi-Fi, refreshed in the background. */
    private val _connection = MutableStateFlow(ConnectionStatus.NOT_CONNECTED)
    val connection: StateFlow<ConnectionStatus> = _connection

    /** The display's name as read from the card while it is found, null otherwise. */
    private val _cardName = MutableStateFlow<String?>(null)
    val cardName: StateFlow<String?> = _cardName

    /** Live progress and the final result of a send. */
    private val _sendState = MutableStateFlow<SendState>(SendState.Idle)
    val sendState: StateFlow<SendState> = _sendState

    /** Where the set-time action stands. */
    private val _timeStep = MutableStateFlow<TimeStep>(TimeStep.Pending)
    val timeStep: StateFlow<TimeStep> = _timeStep

    // ── user intents (screens call these) ──

    /** Opens Send Card with the site's first card selected, unless it is already showing. */
    fun openSend() {
        if (_page.value != Page.SEND) {
            _page.value = Page.SEND
            // Selection and checks restart only on entering the page; re-opening it keeps the
            // current card.
            _site.value?.cards?.firstOrNull()?.let(::selectCard)
        }
    }

    /** Opens Pick Time. No-op while a send is running. */
    fun openTime() {
        if (gate.busy) return
        stopConnectionChecks()
        _page.value = Page.TIME
    }

    /** Opens a tab and remembers it as the last tab. No-op while a send is running. */
    fun openTab(tab: Page) {
        // A non-tab page throws IllegalArgumentException instead of being saved as the last tab.
        require(tab.isTab) { "$tab is not a tab" }
        if (gate.busy) return
        stopConnectionChecks()
        _page.value = tab
        lastTab = tab
        // apply() writes in the background; the in-memory lastTab is already current.
        prefs.edit().putString(LAST_TAB, tab.name).apply()
    }

    /** Opens a page from the menu. No-op while a send is running. */
    fun openMenuPage(page: Page) {
        when (page) {
            // openSend doesn't check the gate itself, so it is checked here.
            Page.SEND -> if (!gate.busy) openSend()
            Page.CREATE -> openCreate()
            Page.TIME -> openTime()
            Page.UTILS, Page.SETTINGS, Page.TABLE, Page.ABOUT -> {
                if (!gate.busy) {
                    stopConnectionChecks()
                    _page.value = page
                }
            }
            else -> openTab(page)
        }
    }

    /** Returns to the current page's parent, or to the last tab if it has none. */
    fun back() {
        val parent = _page.value.parent
        if (parent != null) {
            // The parent goes through openMenuPage, so the same busy rules apply.
            openMenuPage(parent)
        } else {
            openTab(lastTab)
        }
    }

    /** Opens Create. No-op while a send is running. */
    fun openCreate() {
        if (gate.busy) return
        stopConnectionChecks()
        _page.value = Page.CREATE
    }

    /**
     * Imports the package at [uri], then selects its first card on Send Card.
     * On failure, shows an error.
     */
    fun importPackage(uri: Uri) {
        if (gate.busy) {
            _importError.value = Messages.WAIT_FOR_SEND
            return
        }
        // Switches to Send Card right away; the imported site's first card is selected once the
        // import succeeds.
        openSend()
        viewModelScope.launch {
            _importError.value = null
            val resolver = getApplication<Application>().contentResolver
            try {
                val imported = withContext(Dispatchers.IO) {
                    // A missing display name is passed as an empty string.
                    val name = resolver.displayName(uri).orEmpty()
                    val input = resolver.openInputStream(uri)
                        ?: throw ImportException("Could not open the file.")
                    // use closes the stream whether or not the import succeeds.
                    input.use { importer.import(it, name, siteDir) }
                }
                _site.value = imported
                // first() throws on a site with no cards, and the generic catch below shows that
                // as "Could not open the file."
                selectCard(imported.cards.first())
            } catch (e: ImportException) {
                _importError.value = e.message
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _importError.value = "Could not open the file."
            }
        }
    }

    /**
     * Selects a card as the send target and restarts watching for it.
     * No-op while a send runs.
     */
    private fun selectCard(card: Card) {
        // sendAgain and imports can't change the target mid-send.
        if (gate.busy) return
        _selectedCard.value = card
        _sendState.value = SendState.Idle
        _timeStep.value = TimeStep.Pending
        // Stopping first leaves only one polling job and one check running.
        stopConnectionChecks()
        startConnectionChecks()
    }

    /** Retry after a sent / failed result. */
    fun sendAgain() {
        _selectedCard.value?.let(::selectCard)
    }

    /**
     * Polls for the card's Wi-Fi (every 2 s) via [ConnectionCheck]; on a found Wi-Fi,
     * probes the card and reads its name. The loop runs until stopped or the check
     * reports no status.
     */
    private fun startConnectionChecks() {
        _connection.value = ConnectionStatus.NOT_CONNECTED
        val newCheck = ConnectionCheck(
            currentNetwork = { network.current },
            probe = { wifi ->
                val found = CardSender(network.connectorFor(wifi)).probe()
                _cardName.value = if (found) {
                    // One attempt with a 1500 ms timeout keeps the name lookup short beside the 2
                    // s poll.
                    CardClock(network.udpFor(wifi), timeoutMs = 1500, tries = 1).discover()?.name
                } else {
                    null
                }
                found
            },
        )
        check = newCheck
        checkJob = viewModelScope.launch {
            while (isActive) {
                // next() blocks, so it runs on IO; a null status ends the loop for good.
                val status = withContext(Dispatchers.IO) { newCheck.next() } ?: return@launch
                _connection.value = status
                if (status != ConnectionStatus.DISPLAY_FOUND) _cardName.value = null
                // A set in flight stays Busy; setTime's own result replaces it when it finishes.
                if (status != ConnectionStatus.DISPLAY_FOUND &&
                    _timeStep.value != TimeStep.Busy
                ) {
                    _timeStep.value = TimeStep.Pending
                }
                // The delay is cancellable, so stopConnectionChecks ends the loop here as well.
                delay(2_000)
            }
        }
    }

    /** Stops the running connection check and its polling job. */
    private fun stopConnectionChecks() {
        check?.stop()
        check = null
        // Clearing both references makes repeat calls harmless.
        checkJob?.cancel()
        checkJob = null
    }

    /**
     * Sets the card's clock to the phone's time over the current Wi-Fi.
     * No-op while a set or a send is running.
     */
    fun setTime() {
        // Without a current Wi-Fi there is nothing to set.
        val wifi = network.current ?: return
        if (_timeStep.value == TimeStep.Busy || gate.busy) return
        // Busy is set on the calling thread before launching, so a second tap returns at the check
        // above instead of starting a second set.
        _timeStep.value = TimeStep.Busy
        viewModelScope.launch {
            // The time is read once, so the message shows the same instant that was sent to the
            // card.
            val wall = WallClock.now()
            val result = try {
                withContext(Dispatchers.IO) {
                    CardClock(network.udpFor(wifi)).setTime(wall)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ClockResult.Failed(ClockFailure.NETWORK, null)
            }
            val message = Messages.forClock(result, WallClock.time(wall))
            // Success shows Set; anything else shows Failed.
            _timeStep.value = if (result is ClockResult.Success) {
                TimeStep.Set(message)
            } else {
                TimeStep.Failed(message)
            }
        }
    }

    /**
     * Sends the selected card over its Wi-Fi, showing progress. No-op without a license,
     * a card or the Wi-Fi, or while a send is already running.
     */
    fun send() {
        // Check the license fresh before sending; no send without it.
        val store = LicenseStore.get(getApplication<Application>())
        // A failed refresh returns before any state changes.
        if (!store.refresh()) return
        val card = _selectedCard.value ?: return
        val wifi = network.current ?: return
        // The gate is claimed only after every early return, because it is released only in the
        // launched job's finally; a return after this line would leave it held and block every
        // later send, import and page change.
        if (!gate.tryStart()) return
        // Polling stops for the whole send, so no probe uses the card's Wi-Fi alongside the send.
        stopConnectionChecks()
        // Shows progress at 0 of 0 before the first frame is reported.
        _sendState.value = SendState.Sending(0, 0)

        // This send's record: attempts, progress and Acks are noted; the result closes it.
        val log = SendLog(
            siteName = _site.value?.name.orEmpty(),
            card = card,
            appVersion = BuildConfig.VERSION_NAME,
            androidVersion = Build.VERSION.RELEASE,
            license = store.logLine(),
        )
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // The send runs under the network's low-latency mode.
                    network.withLowLatency {
                        sendCard(card, programSender(wifi, log), progress(log))
                    }
                }
                finishSend(result, log)
            } finally {
                // Runs even when the send throws or the scope is cancelled, so the gate is always
                // released.
                gate.finish()
            }
        }
    }

    /**
     * Builds the send's [ProgramSender]. Both senders are bound to [wifi]'s network
     * rather than the default network.
     */
    private fun programSender(wifi: Network, log: SendLog): ProgramSender =
        ProgramSender(
            safe = SafeSender(network.udpFor(wifi)),
            normal = CardSender(
                network.connectorFor(wifi),
                // Gives up once the current network is no longer the card's Wi-Fi.
                isNetworkLost = { network.current != wifi },
            ),
            // The sender's notes go into the send's log.
            note = log::note,
        )

    /** Closes the send's log and publishes the outcome. */
    private fun finishSend(result: SendResult, log: SendLog) {
        log.finish(result)
        _sendState.value = SendState.Finished(
            success = result == SendResult.Success,
            message = Messages.forResult(result),
            log = log.text(),
        )
    }

    /** Records the send into [log] and mirrors frame progress into [sendState]. */
    private fun progress(log: SendLog) = object : SendListener by log {
        override fun onFrameSent(index: Int, total: Int, frame: ByteArray) {
            // The log records the frame before the UI sees the new count.
            log.onFrameSent(index, total, frame)
            _sendState.value = SendState.Sending(index, total)
        }
    }

    /** Dismisses an import error so the sheet can be used again. */
    fun clearImportError() {
        _importError.value = null
    }

    override fun onCleared() {
        stopConnectionChecks()
        network.stop()
    }

    private companion object {
        /** Preference key of the last tab opened. */
        const val LAST_TAB = "lastTab"
    }
}
