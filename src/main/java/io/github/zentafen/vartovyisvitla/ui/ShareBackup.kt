/*
 * Shares a backup inside inBackground, passing the history flag's current value first and then
 * whether photos are included.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import io.github.zentafen.vartovyisvitla.data.Backup

suspend fun shareBackup(context: Context, includePhotos: Boolean, historyTail: MutableState<Boolean>) {
    inBackground { Backup.share(context, historyTail.value, includePhotos) }
}
