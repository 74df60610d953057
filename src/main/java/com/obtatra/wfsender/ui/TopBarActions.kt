/*
 * Fills the top bar's action row. Any actions supplied by the current TopBarSlot come first,
 * followed by a share button only on the CREATE page. That button builds a text report inside a
 * coroutine and hands it to the system share chooser.
 */
package com.obtatra.wfsender.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obtatra.wfsender.CreateViewModel
import com.obtatra.wfsender.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.TopBarActions(
    topBar: TopBarSlot,
    scope: CoroutineScope,
    create: CreateViewModel,
    context: Context,
    page: State<Page>,
) {
    // Slot actions are invoked with this RowScope, so they sit before the share button; a null
    // actions lambda adds nothing.
    topBar.actions?.invoke(this)
    if (page.value == Page.CREATE) {
        IconButton(
            onClick = {
                // Share the storage report as plain text.
                scope.launch {
                    val report = create.storageReport()
                    val intent = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, report)
                    context.startActivity(Intent.createChooser(intent, "Share details"))
                }
            },
        ) {
            Icon(imageVector = Icons.Filled.Share, contentDescription = null)
        }
    }
}
