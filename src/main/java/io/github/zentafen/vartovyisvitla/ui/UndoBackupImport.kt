/*
 * Undoes a backup import in db inside inBackground, then calls Backup.restart, as importBackupFile
 * does.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.data.Backup

suspend fun undoBackupImport(context: Context, db: App) {
    inBackground { Backup.undoImport(db) }
    Backup.restart(context)
}
