package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * The screen's colours, read from the palette in use. Every accessor follows the same
 * [colours], so when the palette is switched they all change at once.
 */
object Palette {

    /** The palette in use — [Dark] or [Light], as [use] chose. */
    private var chosen: Colours by mutableStateOf(Dark)
    /**
     * Reads the snapshot state, so any composable using an accessor recomposes when [use] switches
     * palettes.
     */
    private val colours: Colours get() = chosen
    val isLight: Boolean get() = colours == Light

    /** Whether text is drawn over the backdrop; read by [muted]. */
    var onBackdrop by mutableStateOf(false)
        internal set
    var onPhoto by mutableStateOf(false)
        internal set

    /** Switches to the light or the dark palette. */
    internal fun use(light: Boolean) {
        // Writing the state is what makes every reader recompose; no accessor needs its own
        // update.
        chosen = if (light) Light else Dark
    }

    /**
     * Each getter reads the palette at call time; storing a returned Color keeps the old palette
     * after a switch.
     */
    val night: Color get() = chosen.night
    val card: Color get() = chosen.card
    val cardRaised: Color get() = chosen.cardRaised
    val outline: Color get() = chosen.outline
    val cardOn: Color get() = chosen.cardOn
    val outlineOn: Color get() = chosen.outlineOn
    val emerald: Color get() = chosen.emerald
    val leaf: Color get() = chosen.leaf
    val gold: Color get() = chosen.gold
    val red: Color get() = chosen.red
    val cardOff: Color get() = chosen.cardOff
    val grey: Color get() = chosen.grey
    val redPassed: Color get() = chosen.redPassed
    val blue: Color get() = chosen.blue
    val cardEmergency: Color get() = chosen.cardEmergency
    val text: Color get() = chosen.text

    /** The palette's muted colour, replaced by a darker grey on the backdrop in the light theme. */
    val muted: Color
        get() = if (onBackdrop && isLight) {
            // Used only when both flags hold; the dark palette keeps its own muted colour on the
            // backdrop.
            Color(0xFF3B3B3B)
        } else {
            chosen.muted
        }
    val faint: Color get() = chosen.faint

    /** The fill behind icons. */
    val iconBox: Color get() = chosen.iconBox

    val burnt: Color get() = chosen.burnt

    val powerPassed: Color get() = chosen.powerPassed

    /** How far the backdrop shows through the page wash. */
    val wash: Float get() = chosen.wash

    val pill: Float get() = chosen.pill

    val frame: Float get() = chosen.frame

    /** Near-black ink, the same in both palettes. */
    val ink = Color(0xFF0C0C0C)
}
