/*
 * Immutable data class; note and history default to empty, archived to false.
 */
package io.github.zentafen.vartovyisvitla.ui

data class SourceLine(
    val place: String,
    val name: String,
    val address: String,
    val key: String,
    val note: String = "",
    val history: String = "",
    val archived: Boolean = false,
)
