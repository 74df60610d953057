/*
 * Shows an overflow menu with two file actions for the Waqt tab. Share calls model.shareFile in a
 * coroutine tied to this composable and, when that gives a result, starts the intent shareIntent
 * builds from it. Open launches the system document picker and hands the chosen URI to
 * model.openFile.
 */
package com.obtatra.wfsender.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.obtatra.wfsender.WaqtViewModel
import kotlinx.coroutines.launch

/** The Waqt tab's file actions: share the table as a .waqt file, or open one. */
@Composable
fun WaqtFileMenu(model: WaqtViewModel, enabled: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A plain remember, so the menu closes after a configuration change.
    var open by remember { mutableStateOf(false) }
    // A file that is not a Waqt file gets the model's own message: no onOther here.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.openFile(uri)
    }
    Box {
        IconButton(onClick = { open = true }, enabled = enabled) {
            Icon(Icons.Filled.MoreVert, contentDescription = "Waqt file")
        }
        // Requiring enabled as well hides a menu that is already open when the tab becomes locked.
        DropdownMenu(expanded = open && enabled, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Share the times") }, onClick = {
                open = false
                scope.launch { model.shareFile()?.let { context.startActivity(shareIntent(it)) } }
            })
            DropdownMenuItem(text = { Text("Open a Waqt file") }, onClick = {
                open = false
                picker.launch(arrayOf("*/*"))
            })
        }
    }
}
