/*
 * Looks up the name a content provider gives a URI by querying its openable display-name column.
 */
package com.obtatra.wfsender

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/** The name the provider gives the file at [uri], or null when it gives none. */
fun ContentResolver.displayName(uri: Uri): String? =
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // Gives null when the column is missing or the cursor has no rows; use closes the cursor
        // either way.
        if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
    }
