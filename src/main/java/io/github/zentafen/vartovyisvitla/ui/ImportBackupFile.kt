/*
 * Imports the backup at uri into db inside inBackground, then calls Backup.restart once that work
 * returns.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.net.Uri

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.data.Backup

suspend fun importBackupFile(context: Context, db: App, uri: Uri) {
    inBackground { Backup.import(db, uri) }
    Backup.restart(context)
}
