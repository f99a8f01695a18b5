/*
 * Holds one outage interval bounded by two local times.
 */
package io.github.zentafen.vartovyisvitla.core

import java.time.Duration
import java.time.LocalDateTime

/** A contiguous outage interval. */
data class Outage(val start: LocalDateTime, val end: LocalDateTime) {
    /**
     * Counts whole minutes, with seconds truncated: 10:00 to 11:30 gives 90.
     */
    val minutes: Int
        get() = Duration.between(start, end).toMinutes().toInt()
}
