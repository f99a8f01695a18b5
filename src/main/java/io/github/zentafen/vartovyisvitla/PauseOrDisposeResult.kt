package io.github.zentafen.vartovyisvitla

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * The cast below throws ClassCastException unless the scope is also a LifecycleOwner.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose; only the owner is resolved.
        val owner = scope as LifecycleOwner
    }
}
