/*
 * Shares an existing saved backup copy by running the Backup call inside inBackground.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context

import io.github.zentafen.vartovyisvitla.data.Backup
import io.github.zentafen.vartovyisvitla.data.SavedCopy

suspend fun shareSavedCopy(context: Context, copy: SavedCopy) {
    inBackground { Backup.shareSaved(context, copy) }
}
