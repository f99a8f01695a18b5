package io.github.zentafen.vartovyisvitla.widget

import io.github.zentafen.vartovyisvitla.core.Mismatch

/**
 * The text and drawing data a widget shows for one location.
 */
data class WidgetText(
    val name: String,
    val icon: String,
    val queue: String,
    val stretches: List<Stretch>,
    val beyond: Stretch?,
    val checked: String,
    val hours: List<String>?,
    val minuteNow: Int,
    /** Which location this text describes. */
    val locationId: String,
    val emergency: Boolean = false,
    val aged: Boolean = false,
    val tomorrow: Boolean = false,
    val hasTomorrow: Boolean = false,
    val before: Stretch? = null,
    val against: List<Mismatch> = emptyList(),
)
