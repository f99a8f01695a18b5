package io.github.zentafen.vartovyisvitla.data

import kotlinx.serialization.Serializable

/**
 * An active emergency outage announcement. [since] is a timezone-free ISO local date-time
 * string, or empty when unknown.
 */
@Serializable
data class Emergency(
    /** When the emergency began. */
    val since: String = "",
    val note: String = "",
    /** The announcing post's text. */
    val post: String = "",
    /** Specific places the emergency applies to. */
    val places: List<String> = emptyList(),
    /** Whole areas the emergency applies to. */
    val over: List<String> = emptyList(),
    val agedTold: Boolean = false,
) {
    /**
     * True once [hours] have passed since [since] as of [now]. A blank [since] or [post]
     * never counts as aged.
     */
    fun aged(now: java.time.LocalDateTime, hours: Long = EMERGENCY_AGED_HOURS): Boolean {
        // Checked first so an empty since never reaches parse, which throws on it.
        if (since.isEmpty() || post.isEmpty()) return false
        // Reaching the deadline exactly counts as aged: since 10:00 with 3 hours is aged at 13:00.
        return !java.time.LocalDateTime.parse(since).plusHours(hours).isAfter(now)
    }
}
