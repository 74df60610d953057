/*
 * Maps the current page to a fixed English top bar title; reading page.value recomposes the title
 * when the page changes.
 */
package com.obtatra.wfsender.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obtatra.wfsender.Page

@Composable
internal fun TopBarTitle(page: State<Page>) {
    Text(
        text = when (page.value) {
            // With no else branch, every Page value needs a title here or the when no longer
            // compiles.
            Page.TIME -> "Set the time"
            Page.WAQT -> "Waqt"
            Page.HIJRI -> "Hijri"
            Page.UTILS -> "Utils"
            Page.CREATE -> "Create a package"
            Page.ABOUT -> "About"
            Page.SETTINGS -> "Settings"
            Page.SEND -> "Send a package"
            Page.CLOCK -> "Clock"
            Page.BANGLA -> "Bangla"
            Page.TABLE -> "Islamic Foundation table"
        },
    )
}
