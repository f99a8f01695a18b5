package io.github.zentafen.vartovyisvitla.data

import kotlinx.serialization.Serializable

/** Etag и время последней проверки региона. */
@Serializable
data class RegionMeta(
    val etag: String = "",
    val checkedAt: String = "",
)
