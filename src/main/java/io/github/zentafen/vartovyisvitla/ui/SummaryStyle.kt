package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Label style of the summary in the given color: 11 sp when [few], otherwise 10 sp.
 */
internal class SummaryStyle(private val few: Boolean) : (Color) -> TextStyle {
    /**
     * Sizes are in sp, so they grow with the user's font scale setting.
     */
    override fun invoke(color: Color) = TextStyle(color = color, fontSize = (if (few) 11 else 10).sp)
}
