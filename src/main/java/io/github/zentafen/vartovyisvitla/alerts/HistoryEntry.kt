package io.github.zentafen.vartovyisvitla.alerts

import kotlinx.serialization.Serializable

/** Запис історії сповіщень: локація, час, заголовок і текст. */
@Serializable
data class HistoryEntry(
    val locationId: String,
    val at: String,
    val title: String,
    val body: String,
)
