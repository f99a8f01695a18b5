/*
 * Deletes a saved backup copy, reloads the list and tells the user whether the file itself was
 * removed.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import io.github.zentafen.vartovyisvitla.data.Backup
import io.github.zentafen.vartovyisvitla.data.SavedCopy

suspend fun deleteSavedCopy(context: Context, copy: SavedCopy, saved: MutableState<List<SavedCopy>>) {
    // Reading this flag afterwards relies on inBackground finishing the lambda before it returns.
    var deleted = false
    inBackground { deleted = Backup.deleteSaved(context, copy) }
    // Reloaded even after a failed delete, so the list shows what Backup now reports.
    saved.value = Backup.savedCopies(context)
    Toast.makeText(
        context,
        if (deleted) "Копію видалено"
        else "Файл не знайдено або його не вдалося видалити; рядок прибрано зі списку",
        Toast.LENGTH_LONG,
    ).show()
}
