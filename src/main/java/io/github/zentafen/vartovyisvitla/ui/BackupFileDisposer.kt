/*
 * Acts as the cleanup result of a Compose DisposableEffect: when the effect leaves composition,
 * any document URI still held in the shared pending state is removed through the document
 * provider.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import io.github.zentafen.vartovyisvitla.Journal

/** On dispose, deletes the still pending, unused empty backup file. */
class BackupFileDisposer(
    private val pending: MutableState<Uri?>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        val orphan = pending.value
        if (orphan != null) {
            try {
                DocumentsContract.deleteDocument(context.contentResolver, orphan)
            } catch (e: Exception) {
                // A failed delete is only logged, so a provider exception does not escape
                // disposal.
                Journal.warn("Backup", "the unused empty file stays", e)
            }
        }
    }
}
