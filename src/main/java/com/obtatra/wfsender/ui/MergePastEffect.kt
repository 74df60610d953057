/*
 * Calls the view model's mergePast when this composable enters composition.
 */
package com.obtatra.wfsender.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.obtatra.wfsender.WaqtViewModel

@Composable
internal fun MergePastEffect(model: WaqtViewModel) {
    // Keyed on model, so recomposition doesn't rerun it, but passing a different view model does.
    LaunchedEffect(model) { model.mergePast() }
}
