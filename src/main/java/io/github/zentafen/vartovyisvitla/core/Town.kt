package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * Місто з областю.
 */
@Serializable data class Town(val region: String, val name: String)
