package com.obtatra.wfsender.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import com.obtatra.wfsender.display.connectedWifiName
import com.obtatra.wfsender.protocol.CardConnector
import com.obtatra.wfsender.protocol.UdpConnector
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Tracks the phone's current Wi-Fi `Network` and opens sockets bound to it.
 *
 * `NET_CAPABILITY_INTERNET` is removed from the request, so Wi-Fi networks
 * without internet access are accepted too. [current] is null while no such
 * network is available.
 */
class CardNetwork(context: Context) {

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    /** Used to take a Wi-Fi lock during a send. Null if unavailable. */
    private val wifiManager =
        context.applicationContext.getSystemService(WifiManager::class.java)

    @Volatile
    var current: Network? = null
        private set

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The most recent available Wi-Fi network replaces any earlier one.
            current = network
        }

        override fun onLost(network: Network) {
            // Losing some other network leaves current untouched; only losing the tracked one
            // clears it.
            if (current == network) current = null
        }
    }

    fun start() {
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // Drop the internet requirement so networks without internet are accepted.
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivity.registerNetworkCallback(req, callback)
    }

    fun stop() {
        // Unregistering a callback that is not registered throws, for example stop without start,
        // so failures are ignored.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }

    /**
     * The name of the connected Wi-Fi network as given by [connectedWifiName],
     * or null if it can't be read.
     */
    @Suppress("DEPRECATION")
    fun wifiName(): String? =
        runCatching {
            connectedWifiName(wifiManager?.connectionInfo?.ssid)
        }.getOrNull()

    /**
     * @return a [UdpConnector] that opens datagram sockets bound to [network].
     */
    fun udpFor(network: Network): UdpConnector = UdpConnector {
        val socket = DatagramSocket()
        try {
            // Binding routes this socket's traffic over the Wi-Fi network even when another
            // network is the default. On failure the socket is closed so it does not leak.
            network.bindSocket(socket)
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        socket
    }

    /**
     * @return a [CardConnector] that connects TCP [Socket][java.net.Socket]s
     * bound to [network]. Opening and binding both block, so run off the main
     * thread.
     */
    fun connectorFor(network: Network): CardConnector = CardConnector { host, port, timeoutMs ->
        val socket = Socket()
        try {
            // Binding must happen before connect; a socket that is already connected cannot be
            // bound to a network.
            network.bindSocket(socket)
            socket.connect(InetSocketAddress(host, port), timeoutMs)
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        socket
    }

    /**
     * Run [block] with a low-latency (or, before API 29, high-performance) Wi-Fi
     * lock held, then release it, also when [block] throws. Failing to take or
     * release the lock is non-fatal: the send just runs without it.
     */
    fun <T> withLowLatency(block: () -> T): T {
        // WIFI_MODE_FULL_LOW_LATENCY exists only from API 29, so older devices use the
        // high-performance mode.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        } else {
            @Suppress("DEPRECATION")
            WifiManager.WIFI_MODE_FULL_HIGH_PERF
        }
        // Not reference counted, so the single release below frees the lock however many times it
        // was acquired.
        val lock = wifiManager?.createWifiLock(mode, "ObtaTra:send")?.apply {
            setReferenceCounted(false)
        }
        // If acquiring fails, block still runs, only without the lock.
        runCatching { lock?.acquire() }
        return try {
            block()
        } finally {
            // Released only if held, for example not after a failed acquire.
            runCatching { if (lock?.isHeld == true) lock.release() }
        }
    }
}
