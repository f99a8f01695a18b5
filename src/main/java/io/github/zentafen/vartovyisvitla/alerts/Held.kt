package io.github.zentafen.vartovyisvitla.alerts

import kotlinx.serialization.Serializable

/** A notification held back and not yet sent. */
@Serializable
internal data class Held(
    val channel: String,
    val locationId: String,
    val title: String,
    val body: String,
    val heading: String? = null,
    val at: String = "",
    val post: String? = null,
)
