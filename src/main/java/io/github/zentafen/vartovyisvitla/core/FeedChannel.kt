package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * One channel inside a published feed. Every entry carries its [name], a human [title],
 * its [kind] and its [region]; [town] and [archived] may be left out when serialized and
 * then default to an empty string and `false`.
 */
@Serializable
data class FeedChannel(
    val name: String,
    val title: String,
    val kind: String,
    val region: String,
    val town: String = "",
    val archived: Boolean = false,
)
