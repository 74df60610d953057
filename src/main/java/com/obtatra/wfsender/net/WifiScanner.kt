package com.obtatra.wfsender.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.obtatra.wfsender.display.WifiSeen

/**
 * Access to the phone's visible Wi-Fi access points. Scans are only used with
 * fine location granted and the device Location switch on.
 */
class WifiScanner(private val context: Context) {

    private val wifi =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Fine location decides between OK and LOCATION_OFF; coarse alone gives APPROXIMATE. */
    fun state(): ScanState = when {
        // Fine is checked first, so with both permissions granted the result depends only on the
        // Location switch.
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ->
            if (locationOn()) ScanState.OK else ScanState.LOCATION_OFF
        granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> ScanState.APPROXIMATE
        else -> ScanState.NO_PERMISSION
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /** Requests a Wi-Fi scan, only when [state] is [ScanState.OK]; failures are ignored. */
    @Suppress("DEPRECATION")
    fun startScan() {
        // Scans are never requested without fine location and Location on.
        if (state() != ScanState.OK) return
        // Failures are ignored; results reads whatever the last completed scan left.
        runCatching { wifi.startScan() }
    }

    /**
     * The last scan results with surrounding quotes removed from the SSIDs.
     * Empty unless [state] is [ScanState.OK], and when access is denied.
     */
    fun results(): List<WifiSeen> {
        if (state() != ScanState.OK) return emptyList()
        return try {
            @Suppress("DEPRECATION")
            (wifi.scanResults ?: emptyList()).map {
                @Suppress("DEPRECATION")
                WifiSeen((it.SSID ?: "").removeSurrounding("\""), it.level)
            }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    fun locationOn(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // LocationManagerCompat answers on API levels where LocationManager has no
        // isLocationEnabled.
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    companion object {
        /**
         * Both are requested together; if only coarse is granted, state gives APPROXIMATE.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }
}
