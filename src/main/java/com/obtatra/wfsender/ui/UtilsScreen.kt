/*
 * Shows the Utils page as a column of tappable cards, one for each Page.UTILS_ITEMS entry, each
 * titled from UTILS_TITLES. Tapping a card calls onOpen with that page, and system back calls
 * onBack. OpenPageFunction and BackFunction wrap AppViewModel.openMenuPage and AppViewModel.back
 * as those two callbacks.
 */
package com.obtatra.wfsender.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtatra.wfsender.AppViewModel
import com.obtatra.wfsender.Page

/** The Utils page: Send, Create and Time, in [Page.UTILS_ITEMS] order. */
@Composable
fun UtilsScreen(onOpen: (Page) -> Unit, onBack: () -> Unit) {
    // Takes system back while this page is composed, so back goes to onBack and does not close the
    // activity.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Page.UTILS_ITEMS.forEach { page ->
            Card(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(page) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // getValue throws when an item has no title, so every UTILS_ITEMS page needs
                    // an entry below.
                    Text(UTILS_TITLES.getValue(page), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }
        }
    }
}

private val UTILS_TITLES = mapOf(
    Page.SEND to "Send a package",
    Page.CREATE to "Create a package",
    Page.TIME to "Set the time",
)

/** Opens a Utils item. */
class OpenPageFunction(private val model: AppViewModel) : (Page) -> Unit {
    override fun invoke(page: Page) = model.openMenuPage(page)
}

/** Back: to the page's parent, or to the last tab. Each page's back is one of these. */
class BackFunction(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.back()
}
