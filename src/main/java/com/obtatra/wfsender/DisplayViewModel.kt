/*
 * Base view model for one tab that finds a display card over Wi-Fi, tracks whether it answers,
 * sets its clock and sends it a program built by a subclass. startChecks runs two loops: one
 * refreshes nearby scan results every 3 seconds, the other polls a ConnectionCheck every 2 seconds
 * and, while a card answers, records its name, Wi-Fi name and remembered tab. send stops both
 * loops, turns the subclass's SendJob into an export, transfers it on the IO dispatcher while
 * publishing progress, and finishSend records the outcome. The gate brackets each send, and
 * editable, setTime and sendAgain refuse while it is busy; after a send only sendAgain restarts
 * the checks.
 */
package com.obtatra.wfsender

import android.app.Application
import android.content.Context
import android.net.Network
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obtatra.wfsender.display.CardList
import com.obtatra.wfsender.display.DisplayTab
import com.obtatra.wfsender.display.NearbyDisplay
import com.obtatra.wfsender.display.nearbyDisplays
import com.obtatra.wfsender.display.scanSummary
import com.obtatra.wfsender.hijri.HijriDataException
import com.obtatra.wfsender.license.LicenseStore
import com.obtatra.wfsender.net.CardNetwork
import com.obtatra.wfsender.net.ConnectionCheck
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.net.ScanState
import com.obtatra.wfsender.net.WifiScanner
import com.obtatra.wfsender.notify.EndCheck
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
import com.obtatra.wfsender.time.WallClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

abstract class DisplayViewModel(
    app: Application,
    val tab: DisplayTab,
) : AndroidViewModel(app) {
    companion object {
        /**
         * Shown as the heading of the finished state when building the export throws
         * HijriDataException.
         */
        const val DATA_DAMAGED = "The program data of the app is damaged."
        /**
         * Key under which CardList keeps its serialized list in the "cards" preferences.
         */
        private const val LIST = "list"
    }

    /**
     * Started at construction and stopped only in onCleared, so network.current is tracked for the
     * whole life of the view model.
     */
    private val network = CardNetwork(app).also { it.start() }
    private val scanner = WifiScanner(app)

    private val _nearby = MutableStateFlow<List<NearbyDisplay>>(emptyList())
    val nearby: StateFlow<List<NearbyDisplay>> = _nearby

    private val _scanSummary = MutableStateFlow("")
    val scanSummary: StateFlow<String> = _scanSummary

    private val _scanState = MutableStateFlow(ScanState.NO_PERMISSION)
    val scanState: StateFlow<ScanState> = _scanState

    protected val gate = SendGate.APP

    private val cards = app.getSharedPreferences("cards", Context.MODE_PRIVATE)
    private val locks = app.getSharedPreferences("locks", Context.MODE_PRIVATE)

    /**
     * The lock is stored per tab under the tab's name and defaults to unlocked, so each tab keeps
     * its own lock across restarts.
     */
    private val _locked = MutableStateFlow(locks.getBoolean(tab.name, false))
    val locked: StateFlow<Boolean> = _locked

    fun setLocked(locked: Boolean) {
        _locked.value = locked
        locks.edit().putBoolean(tab.name, locked).apply()
    }

    /**
     * Input may change only when no send holds the gate and this tab is not locked.
     */
    protected fun editable(): Boolean = !gate.busy && !_locked.value

    private val cardList = CardList(
        read = { cards.getString(LIST, null) },
        write = { cards.edit().putString(LIST, it).apply() },
    )

    private val _connection = MutableStateFlow(ConnectionStatus.NOT_CONNECTED)
    val connection: StateFlow<ConnectionStatus> = _connection

    private val _cardName = MutableStateFlow<String?>(null)
    val cardName: StateFlow<String?> = _cardName

    private val _cardTab = MutableStateFlow<DisplayTab?>(null)
    val cardTab: StateFlow<DisplayTab?> = _cardTab

    private val _sendState = MutableStateFlow<SendState>(SendState.Idle)
    val sendState: StateFlow<SendState> = _sendState

    private val _timeStep = MutableStateFlow<TimeStep>(TimeStep.Pending)
    val timeStep: StateFlow<TimeStep> = _timeStep

    /**
     * The check and both jobs are replaced together in startChecks and cleared together in
     * stopChecks.
     */
    private var check: ConnectionCheck<Network>? = null
    private var checkJob: Job? = null
    private var scanJob: Job? = null

    /**
     * Written by the probe and by the check loop and read by finishSend, so it is volatile to keep
     * those writes visible across threads.
     */
    @Volatile
    private var wifiName: String? = null

    fun startChecks() {
        // Refuses while a send runs or its result is on screen; sendAgain resets the state to Idle
        // before calling here.
        if (_sendState.value != SendState.Idle) return
        // Stopping first means a repeated call replaces the loops instead of stacking a second
        // pair.
        stopChecks()
        scanner.startScan()
        scanJob = viewModelScope.launch {
            while (isActive) {
                refreshNearby()
                delay(3000)
            }
        }
        _connection.value = ConnectionStatus.NOT_CONNECTED
        val newCheck = ConnectionCheck(
            currentNetwork = { network.current },
            probe = { net ->
                val found = CardSender(network.connectorFor(net)).probe()
                _cardName.value = if (found) {
                    // The name is asked for only after the probe succeeds, with a single
                    // 1.5-second discovery try, so a found card can still have a null name.
                    CardClock(network.udpFor(net), timeoutMs = 1500, tries = 1).discover()?.name
                } else {
                    null
                }
                wifiName = if (found) network.wifiName() else null
                _cardTab.value = cardList.tabOf(_cardName.value)
                found
            },
        )
        check = newCheck
        checkJob = viewModelScope.launch {
            while (isActive) {
                // next() is called on the IO dispatcher; a null status ends the loop for good.
                val status = withContext(Dispatchers.IO) { newCheck.next() } ?: break
                _connection.value = status
                // Any status other than DISPLAY_FOUND clears the card's identity, so finishSend
                // never records a name from an earlier card.
                if (status != ConnectionStatus.DISPLAY_FOUND) {
                    _cardName.value = null
                    wifiName = null
                    _cardTab.value = null
                }
                // Losing the card means the clock must be set again, but a running setTime is left
                // to publish its own result.
                if (status != ConnectionStatus.DISPLAY_FOUND &&
                    _timeStep.value != TimeStep.Busy
                ) {
                    _timeStep.value = TimeStep.Pending
                }
                delay(2000)
            }
        }
    }

    /**
     * Each step tolerates a null, so this is harmless when nothing is running.
     */
    fun stopChecks() {
        scanJob?.cancel()
        scanJob = null
        check?.stop()
        check = null
        checkJob?.cancel()
        checkJob = null
    }

    /**
     * After a permission change, scan and refresh at once instead of waiting up to 3 seconds for
     * the loop.
     */
    fun permissionChanged() {
        scanner.startScan()
        refreshNearby()
    }

    private fun refreshNearby() {
        _scanState.value = scanner.state()
        val scanned = scanner.results()
        // Filters scan results to displays for this tab, matching each network name to the tab
        // remembered for it after a successful send.
        _nearby.value = nearbyDisplays(scanned, tab) { cardList.tabOfWifi(it) }
        _scanSummary.value = scanSummary(scanned, _nearby.value.size, scanner.locationOn())
    }

    /**
     * Ignored during a send; otherwise it clears the last result and time step so startChecks is
     * no longer blocked.
     */
    fun sendAgain() {
        if (gate.busy) return
        _sendState.value = SendState.Idle
        _timeStep.value = TimeStep.Pending
        startChecks()
    }

    fun setTime() {
        val net = network.current ?: return
        // Marking Busy before launching makes a second tap return here instead of starting another
        // clock write.
        if (_timeStep.value == TimeStep.Busy || gate.busy) return
        _timeStep.value = TimeStep.Busy
        viewModelScope.launch {
            // Captured once so the time sent to the card and the time shown in the message are the
            // same.
            val wall = WallClock.now()
            val result = try {
                withContext(Dispatchers.IO) {
                    CardClock(network.udpFor(net)).setTime(wall)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ClockResult.Failed(ClockFailure.NETWORK, null)
            }
            val message = Messages.forClock(result, WallClock.time(wall))
            _timeStep.value = if (result is ClockResult.Success) {
                TimeStep.Set(message)
            } else {
                TimeStep.Failed(message)
            }
        }
    }

    /**
     * Subclasses build the job from the tab's current input; returning null abandons the send
     * before the gate is taken.
     */
    protected abstract fun prepareSend(): SendJob?

    fun send() {
        val app = getApplication<Application>()
        val licenseStore = LicenseStore.get(app)
        // Each precondition returns silently; the gate is taken last so none of these early
        // returns needs to release it.
        if (!licenseStore.refresh()) return

        val net = network.current ?: return
        if (_connection.value != ConnectionStatus.DISPLAY_FOUND) return
        val job = prepareSend() ?: return
        if (!gate.tryStart()) return
        // Stopping the checks keeps probing off the network during the transfer.
        stopChecks()
        _sendState.value = SendState.Sending(0, 0)
        viewModelScope.launch {
            try {
                val export = try {
                    // If the job throws HijriDataException, the exception message becomes the log
                    // text, and the finally block still releases the gate.
                    withContext(Dispatchers.Default) { job.makeExport() }
                } catch (e: HijriDataException) {
                    _sendState.value = SendState.Finished(
                        false,
                        DATA_DAMAGED,
                        "Masjid Clock: ${e.message}",
                    )
                    return@launch
                }
                val logContext = job.logHeader(export)
                val log = SendLog(
                    logContext,
                    BuildConfig.VERSION_NAME,
                    Build.VERSION.RELEASE,
                    license = licenseStore.logLine(),
                )
                val result = withContext(Dispatchers.IO) {
                    network.withLowLatency {
                        ProgramSender(
                            SafeSender(network.udpFor(net)),
                            CardSender(
                                network.connectorFor(net),
                                // Abort once the phone leaves this network.
                                isNetworkLost = { network.current != net },
                            ),
                            log::note,
                        ).send(export, progress(log))
                    }
                }
                // The finally block frees the gate however this block ends, including the early
                // return above.
                finishSend(result, log, job)
            } finally {
                gate.finish()
            }
        }
    }

    /**
     * Only a Success result remembers the card name and Wi-Fi name under this tab, saves the
     * program end, refreshes the nearby list and locks the tab; every result is published as
     * Finished with the log text.
     */
    private fun finishSend(result: SendResult, log: SendLog, job: SendJob) {
        log.finish(result)
        val name = _cardName.value
        if (result == SendResult.Success) {
            cardList.remember(name, tab)
            // Jobs without a program end skip saving the end check.
            job.programEnd?.let {
                EndCheck.saveEnd(getApplication(), tab, it)
            }
            cardList.remember(wifiName, tab)
            refreshNearby()
            // Lock the tab only after a successful send.
            setLocked(true)
            // Recomputed after remembering, so the card now maps to this tab.
            _cardTab.value = cardList.tabOf(name)
        }
        _sendState.value = SendState.Finished(
            result == SendResult.Success,
            Messages.forResult(result, madeByApp = true),
            log.text(),
        )
    }

    /** Passes send events to [log] and publishes frame progress to [sendState]. */
    private fun progress(log: SendLog) =
        object : SendListener by log {
            // Every other listener call is delegated straight to the log; only frame progress is
            // also published.
            override fun onFrameSent(index: Int, total: Int, frame: ByteArray) {
                log.onFrameSent(index, total, frame)
                _sendState.value = SendState.Sending(index, total)
            }
        }

    /**
     * Stops both loops and the network monitor started at construction.
     */
    override fun onCleared() {
        stopChecks()
        network.stop()
    }
}
