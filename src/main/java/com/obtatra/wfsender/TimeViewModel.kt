/*
 * Backs the clock page with a status polling loop and a one-shot time set. startChecks replaces
 * any earlier loop with one that polls a ConnectionCheck on the IO dispatcher every two seconds
 * and publishes each status to connection. The check's probe asks the card for its identity over
 * the current network. setTime sends the wall clock time to the card and publishes a TimeResult,
 * with busy blocking overlapping runs. init starts network, and onCleared stops the loop before
 * stopping network.
 */
package com.obtatra.wfsender

import android.app.Application
import android.net.Network

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.obtatra.wfsender.net.CardNetwork
import com.obtatra.wfsender.net.ConnectionCheck
import com.obtatra.wfsender.net.ConnectionStatus
import com.obtatra.wfsender.protocol.CardClock
import com.obtatra.wfsender.protocol.ClockFailure
import com.obtatra.wfsender.protocol.ClockResult
import com.obtatra.wfsender.send.Messages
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

/**
 * Drives the clock page: keeps checking the link to the clock card and sets its time.
 */
class TimeViewModel(
    app: Application,
) : AndroidViewModel(app) {
    /**
     * checkJob and check are set together in startChecks and cleared together in stopChecks.
     */
    private var checkJob: Job? = null
    private var check: ConnectionCheck<Network>? = null
    internal val network = CardNetwork(app)

    private val _connection = MutableStateFlow(ConnectionStatus.NOT_CONNECTED)
    val connection: StateFlow<ConnectionStatus> = _connection

    private val _cardName = MutableStateFlow<String?>(null)
    val cardName: StateFlow<String?> = _cardName

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _result = MutableStateFlow<TimeResult?>(null)
    val result: StateFlow<TimeResult?> = _result

    fun startChecks() {
        stopChecks()
        val newCheck =
            ConnectionCheck<Network>({ network.current }) { wifi ->
                val identity = CardClock(network.udpFor(wifi)).discover()
                // A failed discovery sets the name to null, so the shown name always follows the
                // latest probe.
                _cardName.value = identity?.name
                identity != null
            }
        check = newCheck
        checkJob =
            viewModelScope.launch {
                while (isActive) {
                    // A null from next() ends the loop for good, whereas an exception only reports
                    // NO_DISPLAY and polling goes on.
                    val status =
                        try {
                            // The probe does blocking network I/O, so it runs off the main thread.
                            withContext(Dispatchers.IO) { newCheck.next() }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that stopChecks ends the loop instead of
                            // it being reported as NO_DISPLAY.
                            throw e
                        } catch (e: Exception) {
                            ConnectionStatus.NO_DISPLAY
                        } ?: return@launch
                    _connection.value = status
                    delay(2000)
                }
            }
    }

    fun stopChecks() {
        check?.stop()
        check = null
        checkJob?.cancel()
        checkJob = null
    }

    fun setTime() {
        val net = network.current
        // Without a network, or while a set is running, this returns and leaves the previous
        // result untouched.
        if (net == null || _busy.value) return
        _busy.value = true
        // Clearing the old result stops a stale message from showing while the new set runs.
        _result.value = null
        viewModelScope.launch {
            // The same wall value is sent to the card and formatted into the message.
            val wall = WallClock.now()
            val res: ClockResult =
                try {
                    withContext(Dispatchers.IO) {
                        CardClock(network.udpFor(net)).setTime(wall)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other exception is mapped to a NETWORK failure.
                    ClockResult.Failed(ClockFailure.NETWORK, null)
                }
            _result.value =
                TimeResult(
                    Messages.forClock(res, WallClock.time(wall)),
                    res is ClockResult.Success,
                )
            _busy.value = false
        }
    }

    init {
        network.start()
    }

    override fun onCleared() {
        stopChecks()
        // Checks are stopped first so that no probe uses network after it stops.
        network.stop()
    }
}
