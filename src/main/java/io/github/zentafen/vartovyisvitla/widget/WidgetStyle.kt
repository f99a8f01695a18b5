/*
 * Defines a widget's look (background transparency, theme and corner shape), the preference keys
 * it is stored under, and the composition locals that pass the style and palette down to widget
 * content. WidgetStyle.of rebuilds a style from saved preferences. The derived properties turn it
 * into drawing values: an opacity, a light-or-dark choice and a corner radius.
 */
package io.github.zentafen.vartovyisvitla.widget

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import io.github.zentafen.vartovyisvitla.ui.Palette

const val CORNERS_ROUND = 2
const val CORNERS_SOFT = 1
const val CORNERS_STRAIGHT = 0
const val THEME_APP = ""
const val THEME_DARK = "dark"
const val THEME_LIGHT = "light"

val WIDGET_CLEAR: Preferences.Key<Int> = intPreferencesKey("clear")
val WIDGET_THEME: Preferences.Key<String> = stringPreferencesKey("theme")
val WIDGET_CORNERS: Preferences.Key<Int> = intPreferencesKey("corners")

/**
 * Used when nothing is provided: the non-light palette and the default style.
 */
val LocalWidgetPalette: ProvidableCompositionLocal<WidgetPalette> = staticCompositionLocalOf { WidgetPalette(false) }
val LocalWidgetStyle: ProvidableCompositionLocal<WidgetStyle> = staticCompositionLocalOf { WidgetStyle() }

/**
 * A widget's look: transparency, theme and corners. [of] reads the saved settings.
 */
data class WidgetStyle(
    val clear: Int = 0,
    val theme: String = THEME_APP,
    val corners: Int = CORNERS_SOFT,
) {
    /** Background opacity: 1 when [clear] is 0, 0 when it is 100. */
    val ground: Float get() = 1f - clear.coerceIn(0, 100) / 100f

    /**
     * Any theme other than light or dark, THEME_APP included, follows Palette.isLight at the
     * moment it is read.
     */
    val light: Boolean
        get() = when (theme) {
            THEME_LIGHT -> true
            THEME_DARK -> false
            else -> Palette.isLight
        }

    /** The corner radius at this setting. */
    fun corner(usual: Int): Dp = Dp(
        when (corners) {
            // Straight gives 1 dp, and round adds 12, so corner(22) gives 34 dp. Soft and any
            // unknown value give usual unchanged.
            CORNERS_STRAIGHT -> 1f
            CORNERS_ROUND -> usual + 12f
            else -> usual.toFloat()
        },
    )

    /** A one-line readout of these settings. */
    val summary: String
        get() = "Прозорість $clear% · ${when (theme) {
            THEME_DARK -> "темна"
            THEME_LIGHT -> "світла"
            else -> "як у застосунку"
        }} · ${when (corners) {
            CORNERS_STRAIGHT -> "прямі"
            CORNERS_ROUND -> "круглі"
            else -> "м'які"
        }}"

    companion object {
        /** The style saved in [prefs], or the defaults where nothing is saved. */
        fun of(prefs: Preferences?): WidgetStyle {
            // Each key falls back on its own, so preferences holding only corners keep them while
            // clear and theme take their defaults. Null prefs give WidgetStyle().
            return WidgetStyle(prefs?.get(WIDGET_CLEAR) ?: 0, prefs?.get(WIDGET_THEME) ?: THEME_APP, prefs?.get(WIDGET_CORNERS) ?: CORNERS_SOFT)
        }
    }
}
