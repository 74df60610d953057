package com.obtatra.wfsender.net

/**
 * The phone's Wi-Fi/location access, computed by [WifiScanner.state]:
 *
 * - [NO_PERMISSION] — no location permission granted.
 * - [APPROXIMATE] — only coarse location granted; no scans are used.
 * - [LOCATION_OFF] — fine location granted but the device Location switch is off.
 * - [OK] — fine location granted and location on; scans are used.
 */
enum class ScanState {
    NO_PERMISSION,
    /**
     * Only coarse granted without fine; with fine granted, state never gives this.
     */
    APPROXIMATE,
    LOCATION_OFF,
    OK,
}
