package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import io.github.zentafen.vartovyisvitla.core.Interval
import io.github.zentafen.vartovyisvitla.core.Mismatch

/**
 * Picks whether the shown half follows the item pointed at.
 * Only in `12h` mode, only today, and only outside a running interval. Outages and the
 * mismatches are indexed together, the mismatches after the outages.
 */
internal suspend fun updateShownHalf(outages: List<Interval>, against: List<Mismatch>,
                                            minuteNow: Int?, isToday: Boolean, nowHalf: Int,
                                            picked: MutableIntState, twelve: MutableState<Boolean>, shownHalf: MutableState<Int?>
) {
    // An index past the outages falls through to the mismatches: with 3 outages, pick 4 is
    // mismatch 1. A negative pick finds neither.
    val pointed = outages.getOrNull(picked.intValue)
        ?: against.getOrNull(picked.intValue - outages.size)?.let { Interval(it.startMin, it.endMin) }
    val running = pointed != null && minuteNow != null && minuteNow >= pointed.startMin && minuteNow < pointed.endMin
    // Dividing by 720 gives the half of the day: start minute 800 is half 1. Only a half later
    // than now is shown.
    shownHalf.value = if (twelve.value && isToday && pointed != null && !running && pointed.startMin / 720 > nowHalf) {
        pointed.startMin / 720
    } else {
        null
    }
}
