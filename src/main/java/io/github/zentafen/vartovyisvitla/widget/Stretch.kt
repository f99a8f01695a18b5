/*
 * Holds one displayed time span: its text, label and off flag, plus an optional length and day
 * flags.
 */
package io.github.zentafen.vartovyisvitla.widget

data class Stretch(
    val span: String,
    val label: String,
    val isOff: Boolean,
    val length: String = "",
    val endsTomorrow: Boolean = false,
    val startsTomorrow: Boolean = false,
    val against: Boolean = false,
)
