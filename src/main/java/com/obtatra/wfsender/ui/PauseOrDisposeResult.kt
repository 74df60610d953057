/*
 * Lifecycle pause-or-dispose result whose runPauseOrOnDisposeEffect does nothing, so pausing or
 * disposing runs no cleanup.
 */
package com.obtatra.wfsender.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
