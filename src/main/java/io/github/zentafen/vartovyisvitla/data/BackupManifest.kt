/*
 * Serializable record of a backup's metadata: counts of locations, channels and pictures, and
 * optional history.
 */
package io.github.zentafen.vartovyisvitla.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input lacking a key still decodes.
 */
@Serializable
data class BackupManifest(
    val app: String = "",
    val format: Int = 0,
    val version: String = "",
    val created: String = "",
    val locations: Int = 0,
    val channels: Int = 0,
    val pictures: Int = 0,
    val history: Boolean = false,
    val historyFrom: String? = null,
)
