/*
 * Holds the app's version name and version code as constants.
 */
package com.obtatra.wfsender

/** The app's version, as an Android build would generate it (see the manifest). */
object BuildConfig {
    const val VERSION_NAME = "0.7.33"
    const val VERSION_CODE = 733
}
