/*
 * Writes one widget's location id and style into its preferences. The hatch and twelve-hour keys
 * are written only when a dial pair is passed; otherwise they are left as they were.
 */
package io.github.zentafen.vartovyisvitla.widget

import androidx.datastore.preferences.core.MutablePreferences
import io.github.zentafen.vartovyisvitla.data.Location

internal fun MutablePreferences.saveWidgetSettings(
    location: Location,
    style: WidgetStyle,
    dial: Pair<Boolean, Boolean>?,
) {
    this[WIDGET_LOCATION] = location.id
    this[WIDGET_CLEAR] = style.clear
    this[WIDGET_THEME] = style.theme
    this[WIDGET_CORNERS] = style.corners
    dial?.let {
        this[WIDGET_HATCH] = it.first
        this[WIDGET_TWELVE] = it.second
    }
}
