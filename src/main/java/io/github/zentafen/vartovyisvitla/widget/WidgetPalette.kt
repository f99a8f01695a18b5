package io.github.zentafen.vartovyisvitla.widget

import androidx.compose.ui.graphics.Color
import io.github.zentafen.vartovyisvitla.ui.coloursOf

/**
 * The shared app colours for [isLight], exposed under the names the widget views read,
 * plus the widget's own [ink].
 */
class WidgetPalette(val isLight: Boolean) {
    /**
     * Chosen once at construction, so switching light or dark needs a new palette.
     */
    private val c = coloursOf(isLight)
    val card: Color get() = c.card; val cardRaised: Color get() = c.cardRaised; val outline: Color get() = c.outline
    val emerald: Color get() = c.emerald; val leaf: Color get() = c.leaf; val gold: Color get() = c.gold
    val red: Color get() = c.red; val grey: Color get() = c.grey; val redPassed: Color get() = c.redPassed; val blue: Color get() = c.blue
    val text: Color get() = c.text; val muted: Color get() = c.muted; val iconBox: Color get() = c.iconBox
    val wash: Float get() = c.wash
    /**
     * Ink is fixed, the same in light and dark.
     */
    val ink = Color(0xFF0C0C0C)        // near-black ink
    val pill: Float get() = c.pill
}
