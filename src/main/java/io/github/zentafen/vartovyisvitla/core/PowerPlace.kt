package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * A power-consumer place. [tag] is the identifier;
 * [queue] is empty when unknown.
 */
@Serializable
data class PowerPlace(val tag: String, val name: String, val queue: String = "")
