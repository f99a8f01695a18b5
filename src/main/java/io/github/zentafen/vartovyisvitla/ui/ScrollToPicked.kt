/*
 * Scrolls to the picked row, keeping one row above it, when picked is not negative.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.max

/** Scrolls the list so the picked row shows with one row above it. */
internal suspend fun scrollToPicked(
    density: Density,
    listed: List<ListLine>,
    listScroll: ScrollState,
    picked: MutableIntState,
    rowHeight: Dp
) {
    if (picked.intValue >= 0) {
        val rowPx = with(density) { rowHeight.toPx() }
        val position = listed.indexOfFirst { it.index == picked.intValue }
        // Equal row heights are assumed: position 3 with 96px rows scrolls to 192px; position 0 or
        // -1 scrolls to 0.
        listScroll.animateScrollTo((max(0, position - 1) * rowPx).toInt())
    }
}
