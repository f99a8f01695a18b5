package io.github.zentafen.vartovyisvitla.data

import kotlinx.serialization.Serializable

/** How far back history reaches, and whether that is everything there is. */
@Serializable
data class Back(val oldest: Long, val reached: String, val full: Boolean = false)
