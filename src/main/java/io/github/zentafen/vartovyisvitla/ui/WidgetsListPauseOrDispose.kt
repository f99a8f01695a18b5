package io.github.zentafen.vartovyisvitla.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// На паузі чи при виході список віджетів нічого не прибирає.
fun LifecycleResumePauseEffectScope.WidgetsListPauseOrDispose(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
