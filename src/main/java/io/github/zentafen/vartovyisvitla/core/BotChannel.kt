package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/** A serializable bot channel entry; [town] and [archived] are optional. */
@Serializable
data class BotChannel(
    val name: String,
    val title: String,
    val queue: String,
    val region: String,
    val town: String = "",
    val archived: Boolean = false,
)
