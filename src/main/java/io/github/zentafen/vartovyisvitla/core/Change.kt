package io.github.zentafen.vartovyisvitla.core

import java.time.LocalDate

/**
 * A change in the schedule of a given [day].
 */
sealed interface Change {
    val day: LocalDate

    /** Hours appeared for the day; [hours] is the new hour list. */
    data class Appeared(override val day: LocalDate, val hours: List<String>) : Change

    /** The hours changed. [before]/[after] are hour lists. */
    data class Changed(override val day: LocalDate, val before: List<String>, val after: List<String>) : Change

    /** The window's end moved from [oldEnd] to [newEnd]; [after] is the hour list now. */
    data class Shifted(override val day: LocalDate, val after: List<String>, val oldEnd: Int, val newEnd: Int) : Change {
        /**
         * True only when the end moved later, so an unchanged or earlier end gives false and a
         * shortened window reads as not extended.
         */
        val extended: Boolean get() = newEnd > oldEnd
    }
}
