/*
 * Serializable snapshot of feed events, string-keyed seen and back maps, and a rules count.
 */
package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.core.FeedEvent
import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as empty or zero.
 */
@Serializable
data class FeedState(
    val events: List<FeedEvent> = emptyList(),
    val seen: Map<String, Long> = emptyMap(),
    val back: Map<String, Back> = emptyMap(),
    val rules: Int = 0,
)
