package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Keeps a shown half for 5 seconds, then clears it and the pick. */
internal suspend fun resetPickedAfterDelay(shownHalf: MutableState<Int?>, picked: MutableIntState) {
    // With nothing shown, the pick is kept and the call returns at once.
    if (shownHalf.value != null) {
        // A cancel during the wait leaves both values unchanged.
        delay(5_000)
        shownHalf.value = null
        picked.intValue = -1
    }
}
