@file:JvmName("BackupKt")

package io.github.zentafen.vartovyisvitla.data

private const val FILE_RIGHTS = 3

private const val TAG = "Backup"

private const val MAX_SAVED = 50

private const val PREFS_SAVED = "backup"

private const val KEY_SAVED = "saved"

private const val COPY = "backup_before_import.zip"

private const val SHARED = "shared"

private const val UNPACKED = "backup_unpacked"

/**
 * Internal, unlike the private constants here, so other files in this module can read it.
 */
internal val SETTINGS = listOf("ui", "lab", "feed_alerts")
