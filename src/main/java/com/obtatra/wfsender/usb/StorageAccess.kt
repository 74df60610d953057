/*
 * Reports whether the app holds all-files access, and opens a settings page where the user can
 * grant it. When a page has no handler, it falls back through less specific pages.
 */
package com.obtatra.wfsender.usb

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

/** The "All files access" (`MANAGE_EXTERNAL_STORAGE`) grant. */
object StorageAccess {

    /**
     * Below API 30 this is always false, because the check only runs on Android R and later.
     */
    fun granted(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()

    /** Open the system page where the user grants it. */
    fun openSettings(context: Context) {
        // This page targets this app directly through its package URI.
        val perApp = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        )
        try {
            context.startActivity(perApp)
        } catch (_: ActivityNotFoundException) {
            // Used when no activity handles the per-app page: the general all-files access list.
            try {
                context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            } catch (_: ActivityNotFoundException) {
                // Last fallback is the app's details page. An ActivityNotFoundException here is
                // not caught.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                )
            }
        }
    }
}
