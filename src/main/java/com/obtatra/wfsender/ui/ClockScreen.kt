package com.obtatra.wfsender.ui

import androidx.compose.runtime.Composable
import com.obtatra.wfsender.ClockViewModel

@Composable
fun ClockScreen(model: ClockViewModel) {
    // Always allowed to send, since this tab has no input to validate.
    DisplayTabScreen(model, canSend = true)
}
