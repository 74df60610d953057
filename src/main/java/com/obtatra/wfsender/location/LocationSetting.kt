/*
 * Keeps the chosen district as a StateFlow seeded from SharedPreferences; set updates the flow
 * first, then stores the district's name.
 */
package com.obtatra.wfsender.location

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The selected district, persisted locally by name and resolved via
 * [Districts.byName] when loaded.
 */
class LocationSetting private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * A missing or unrecognized stored name starts the flow at Dhaka.
     */
    private val _district = MutableStateFlow(Districts.byName(prefs.getString(DISTRICT, null)))
    val district: StateFlow<District> = _district

    fun set(district: District) {
        _district.value = district
        // apply writes in the background, but collectors of district already have the new value.
        prefs.edit().putString(DISTRICT, district.name).apply()
    }

    companion object {
        private const val DISTRICT = "district"

        @Volatile private var instance: LocationSetting? = null
        fun get(context: Context): LocationSetting =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity; the second
                // check under the lock stops two threads creating two instances.
                instance ?: LocationSetting(context.applicationContext).also { instance = it }
            }
    }
}
