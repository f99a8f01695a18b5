/*
 * Sealed cases for the current power state, so a when over Moment can cover every case without an
 * else.
 */
package io.github.zentafen.vartovyisvitla.core

import java.time.LocalDateTime

/** The power state at the current moment. */
sealed interface Moment {
    data class Off(val until: LocalDateTime, val minutesLeft: Int) : Moment
    data class On(val nextStart: LocalDateTime, val minutesUntil: Int, val outageMinutes: Int) : Moment
    data object Clear : Moment
    data object Unknown : Moment
}
