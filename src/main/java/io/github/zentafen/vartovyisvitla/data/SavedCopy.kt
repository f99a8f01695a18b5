package io.github.zentafen.vartovyisvitla.data

import kotlinx.serialization.Serializable

/** A saved copy for a place, with when it was saved and its size. */
@Serializable
data class SavedCopy(
    val place: String,
    val name: String,
    val at: Long,
    val size: Long,
    val summary: String = "",
    val uri: String = "",
)
