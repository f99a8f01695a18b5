package io.github.zentafen.vartovyisvitla.alerts

import kotlinx.serialization.Serializable

/**
 * Alert bookkeeping, serialized whole into one file. [notified] is the last
 * seen schedule per location; [reminded] is the last slot a reminder was sent
 * for per location; [history] is the local change log.
 */
@Serializable
data class AlertState(
    val notified: Map<String, Map<String, List<String>>> = emptyMap(),
    val reminded: Map<String, String> = emptyMap(),
    val history: List<HistoryEntry> = emptyList(),
)
