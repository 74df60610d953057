package com.obtatra.wfsender.net

/**
 * Polls whether the current network has a display.
 *
 * [currentNetwork] gives the current network (null = not connected) and [probe]
 * asks whether a network has a display. A network on which a display was found
 * is remembered and not probed again while it stays current; a network without
 * a display is probed on every call. Leaving a network and coming back probes it
 * again.
 */
class ConnectionCheck<N>(
    private val currentNetwork: () -> N?,
    private val probe: (N) -> Boolean,
) {
    /**
     * Holds only a network on which a display was found; null otherwise.
     */
    private var probedNetwork: N? = null

    /** Once stopped, every [next] answers `null`. */
    @Volatile
    private var stopped = false

    /**
     * The status of the current network, or `null` once [stop] has been called.
     * `NOT_CONNECTED` when there is no network, otherwise `DISPLAY_FOUND` or
     * `NO_DISPLAY`.
     */
    fun next(): ConnectionStatus? {
        if (stopped) return null
        val network = currentNetwork()
            ?: return ConnectionStatus.NOT_CONNECTED.also { probedNetwork = null }

        return if (network == probedNetwork) {
            ConnectionStatus.DISPLAY_FOUND                   // display already found on this network
        } else {
            // A failed probe resets to null, so the next call probes again.
            probedNetwork = if (probe(network)) network else null   // the only probe point
            if (probedNetwork != null) ConnectionStatus.DISPLAY_FOUND
            else ConnectionStatus.NO_DISPLAY
        }
    }

    /** Makes every later [next] return `null`. */
    fun stop() {
        // Volatile so a call from another thread is seen by the next call to next.
        stopped = true
    }
}
