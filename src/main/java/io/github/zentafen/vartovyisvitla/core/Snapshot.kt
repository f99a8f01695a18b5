package io.github.zentafen.vartovyisvitla.core

import java.time.Instant
import java.time.LocalDate

/**
 * Снімок розкладу: години за днями й чергами.
 */
data class Snapshot(
    val updated: String,
    val today: LocalDate,
    val days: Map<LocalDate, Map<String, List<String>>>,
    val groupNames: Map<String, String> = emptyMap(),
    /** Момент збору даних; може бути null. */
    val collectedAt: Instant? = null,
) {
    /**
     * Null if the day or the group is absent; distinct from an empty list.
     */
    fun hours(day: LocalDate, group: String): List<String>? = days[day]?.get(group)
}
