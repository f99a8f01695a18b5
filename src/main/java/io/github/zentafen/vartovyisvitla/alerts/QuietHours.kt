package io.github.zentafen.vartovyisvitla.alerts

/**
 * When the phone should be left alone. Notifications held during these hours are shown when they
 * end (see [Quiet]).
 */
data class QuietHours(
    val on: Boolean = false,
    val from: Int = 23 * 60,
    val to: Int = 7 * 60,
    /** Days of the week (1..7) the quiet hours apply on. */
    val days: Set<Int> = (1..7).toSet(),
)
