/*
 * Defines a dark and a light set of app colours and turns whichever Palette currently holds into a
 * Material 3 colour scheme. Dark and Light are built from positional arguments: 21 colours, then
 * three floats. Their order must therefore match the parameter order of Colours. coloursOf picks
 * one of the two sets from a light flag, and VartovyiTheme wraps composable content in a
 * MaterialTheme built from Palette.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The dark skin.
internal val Dark = Colours(
    Color(0xFF141414),
    Color(0xFF1C1C1C),
    Color(0xFF262626),
    Color(0x1FFFFFFF),
    Color(0xFF12281E),
    Color(0x591FB980),
    Color(0xFF1DB980),
    Color(0xFF7FE0A3),
    Color(0xFFE0B64A),
    Color(0xFFE64C61),
    Color(0xFF2E1A1F),
    Color(0xFF8A938E),
    Color(0xFF7A3A45),
    Color(0xFF4FC3F7),
    Color(0xFF10283A),
    Color(0xFFFAFAFA),
    Color(0x8CFFFFFF),
    Color(0x14FFFFFF),
    Color(0x33FFFFFF),
    Color(0xFF55242D),
    Color(0xFF1D4030),
    0.30f,
    0.15f,
    0.55f,
)

// The light skin.
internal val Light = Colours(
    Color(0xFFF1F2F0),
    Color(0xFFFFFFFF),
    Color(0xFFE9EBE8),
    Color(0x24000000),
    Color(0xFFB7D7CB),
    Color(0x7314A06E),
    Color(0xFF14A06E),
    Color(0xFF0E7A52),
    Color(0xFFDDA512),
    Color(0xFFD83A52),
    Color(0xFFF3C4CB),
    Color(0xFF8A938E),
    Color(0xFFE9A9B3),
    Color(0xFF1A94D6),
    Color(0xFFDCEEFA),
    Color(0xFF191B1A),
    Color(0x99000000),
    Color(0x0F000000),
    Color(0xFFEDE6D6),
    Color(0xFF3F4442),
    Color(0xFFA1D9C5),
    0.55f,
    0.30f,
    1.0f,
)

/** The scheme of whichever of the two skins is asked for. */
internal fun coloursOf(light: Boolean): Colours = if (light) Light else Dark

/**
 * Maps Palette's named colours onto Material 3 colour roles and supplies them to everything
 * composed inside.
 */
@Composable
fun VartovyiTheme(content: @Composable () -> Unit) {
    // The choice between the light and dark Material scheme rests on Palette.isLight at the moment
    // this composes.
    val isLight = Palette.isLight
    // The two branches differ. Light uses white for onPrimary and ink for onSecondary, and it also
    // sets surfaceContainerHigh and surfaceContainer to card. Dark uses night for both onPrimary
    // and onSecondary, and leaves the container colours at their darkColorScheme defaults.
    val scheme = if (isLight) lightColorScheme(
        primary = Palette.emerald,
        onPrimary = Color.White,
        secondary = Palette.gold,
        onSecondary = Palette.ink,
        background = Palette.night,
        onBackground = Palette.text,
        surface = Palette.card,
        onSurface = Palette.text,
        surfaceVariant = Palette.cardRaised,
        onSurfaceVariant = Palette.muted,
        error = Palette.red,
        outline = Palette.outline,
        surfaceContainerHigh = Palette.card,
        surfaceContainer = Palette.card,
    ) else darkColorScheme(
        primary = Palette.emerald,
        onPrimary = Palette.night,
        secondary = Palette.gold,
        onSecondary = Palette.night,
        background = Palette.night,
        onBackground = Palette.text,
        surface = Palette.card,
        onSurface = Palette.text,
        surfaceVariant = Palette.cardRaised,
        onSurfaceVariant = Palette.muted,
        error = Palette.red,
        outline = Palette.outline,
    )
    // Components that read MaterialTheme.colorScheme get these mapped colours, while code that
    // reads Palette directly bypasses the mapping.
    MaterialTheme(colorScheme = scheme, content = content)
}
