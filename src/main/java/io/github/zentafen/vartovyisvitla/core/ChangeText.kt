package io.github.zentafen.vartovyisvitla.core

/** A notice's [title] and [body], as told for a schedule change, a reminder or a power moment. */
data class ChangeText(val title: String, val body: String)
