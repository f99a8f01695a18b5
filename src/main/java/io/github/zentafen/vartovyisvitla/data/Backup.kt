/*
 * Packs the app's state (the location list, the channel setup, optional day history and pictures,
 * and the SharedPreferences files named in SETTINGS) into a zip, then sends it, writes it to a
 * chosen document or restores from one. pack builds a manifest and the archive, and restore
 * unpacks into a cache folder, puts the files in place and rewrites the preferences. Saved
 * documents are remembered as a JSON list in their own preferences file, newest first. import
 * keeps a full copy of the state before it overwrites anything, which undoImport plays back, and
 * restart must follow a restore because the stores load their files only at startup.
 */
package io.github.zentafen.vartovyisvitla.data

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.BuildConfig
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.MainActivity
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The mode flags given both when taking and when releasing lasting access to a saved document, so
 * the two calls stay matched.
 */
private const val FILE_RIGHTS = 3

private const val TAG = "Backup"

/**
 * save keeps only this many entries, the newest first.
 */
private const val MAX_SAVED = 50

private const val PREFS_SAVED = "backup"

private const val KEY_SAVED = "saved"

/**
 * Lives in filesDir, and its existence is what canUndo reports. Each import writes it again, so
 * only the most recent import can be undone.
 */
private const val COPY = "backup_before_import.zip"

/**
 * A cache subfolder holding both the zip being shared and save's temporary file.
 */
private const val SHARED = "shared"

/**
 * Emptied before each restore and deleted after it, so no leftovers from an earlier restore mix
 * in.
 */
private const val UNPACKED = "backup_unpacked"

/**
 * Internal, unlike the private constants here, so other files in this module can read it.
 */
internal val SETTINGS = listOf("ui", "lab", "feed_alerts")

/**
 * Резервна копія: надіслати, зберегти у вибраний файл, імпортувати (із копією стану до імпорту),
 * повернути як було, перелік збережених копій.
 */
object Backup {

    // ignoreUnknownKeys lets stored entries that carry extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    /** Пакує копію у файл у теці для надсилання і пропонує її через FileProvider. */
    fun share(context: Context, history: Boolean, photos: Boolean) {
        val dir = File(context.cacheDir, SHARED).apply {
            mkdirs()
            // Earlier copies are deleted first.
            listFiles { f -> f.name.endsWith(".zip") }?.forEach { it.delete() }
        }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))
        val file = File(dir, "vartovyi-svitla-$stamp.zip")
        val manifest = pack(context, file, history, photos)
        // getUriForFile throws unless a FileProvider is registered under this authority and covers
        // the cache folder.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        offer(context, uri, file.name, backupSummary(manifest))
        Journal.info(TAG, "shared as ${file.name}: ${backupSummary(manifest)}, ${file.length()} bytes")
    }

    /** Пише копію у файл, який людина вибрала (створений документ), і запам'ятовує його. */
    fun save(context: Context, uri: Uri, history: Boolean, photos: Boolean): SavedCopy {
        val temp = File(File(context.cacheDir, SHARED).apply { mkdirs() }, "saving.zip")
        try {
            // The archive is built in a temporary file first, so its length is known for the
            // record before the finally block deletes it.
            val manifest = pack(context, temp, history, photos)
            // "wt" truncates the target, so a longer earlier file leaves no tail behind.
            val out = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("$uri cannot be written")
            out.use { o -> temp.inputStream().use { it.copyTo(o) } }
            try {
                context.contentResolver.takePersistableUriPermission(uri, FILE_RIGHTS)
            } catch (e: SecurityException) {
                Journal.warn(TAG, "no lasting access to $uri", e)
            }
            // The provider's display name is tried first, then the last path segment, then an
            // empty string.
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
            // The label of the app that owns the document's provider, or empty when no provider
            // resolves.
            val place = uri.authority?.let { context.packageManager.resolveContentProvider(it, 0) }
                ?.loadLabel(context.packageManager)?.toString().orEmpty()
            val copy = SavedCopy(place, name, System.currentTimeMillis(), temp.length(), backupSummary(manifest), uri.toString())
            // The new copy goes first and any older entry with the same uri is dropped. For
            // example, with 50 stored copies, one new one makes 51, and the oldest falls off.
            keep(context, (listOf(copy) + savedCopies(context).filter { it.uri != copy.uri }).take(MAX_SAVED))
            Journal.info(TAG, "saved as $name ($place): ${copy.summary}, ${copy.size} bytes")
            return copy
        } finally {
            temp.delete()
        }
    }

    /** Збережені копії, новіші першими. */
    fun savedCopies(context: Context): List<SavedCopy> = try {
        context.getSharedPreferences(PREFS_SAVED, Context.MODE_PRIVATE).getString(KEY_SAVED, null)
            ?.let { json.decodeFromString<List<SavedCopy>>(it) }.orEmpty()
    } catch (e: Exception) {
        // A missing, unreadable or malformed list all come back as empty, so callers never see the
        // exception.
        Journal.error(TAG, "the saved copies cannot be read", e); emptyList()
    }

    fun shareSaved(context: Context, copy: SavedCopy) {
        offer(context, Uri.parse(copy.uri), copy.name, copy.summary)
        Journal.info(TAG, "saved copy ${copy.name} shared")
    }

    /** Пропонує копію [uri] через вибір застосунку, з тимчасовим правом її читати. */
    private fun offer(context: Context, uri: Uri, name: String, summary: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "Резервна копія «Вартового світла»: $summary")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newRawUri(name, uri)
        context.startActivity(Intent.createChooser(intent, "Надіслати копію"))
    }

    /** Видаляє файл копії; запис зникає зі списку в будь-якому разі. Чи видалено сам файл. */
    fun deleteSaved(context: Context, copy: SavedCopy): Boolean {
        val uri = Uri.parse(copy.uri)
        val deleted = try {
            // A failed delete is logged and reported as false, yet the entry below is removed all
            // the same.
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        } catch (e: Exception) {
            Journal.warn(TAG, "saved copy ${copy.name} cannot be deleted", e); false
        }
        try {
            context.contentResolver.releasePersistableUriPermission(uri, FILE_RIGHTS)
        } catch (e: SecurityException) {
            // A document with no lasting access has nothing to release, so this is only noted.
            Journal.debug(TAG, "no lasting access to release for ${copy.name}")
        }
        keep(context, savedCopies(context).filter { it.uri != copy.uri })
        Journal.info(TAG, "saved copy ${copy.name} ${if (deleted) "deleted" else "dropped from the list"}")
        return deleted
    }

    /** Замінює все копією з [uri]; стан до імпорту лишається в [COPY] для [undoImport]. */
    fun import(app: App, uri: Uri) {
        // The backup is read once before anything is changed, so a stream that cannot be opened
        // throws before the pre-import copy is written. The first stream is used up by the peek,
        // so restore opens a second one.
        val manifest = (app.contentResolver.openInputStream(uri) ?: throw IOException("$uri cannot be read"))
            .use { peekBackup(it) }
        // A full copy, with history and photos, so an undo brings back everything the import
        // replaces.
        pack(app, File(app.filesDir, COPY), history = true, photos = true)
        restore(app) { app.contentResolver.openInputStream(uri) ?: throw IOException("$uri cannot be read") }
        Journal.info(TAG, "imported: ${backupSummary(manifest)}")
    }

    /** Чи є стан до останнього імпорту, до якого можна повернутись. */
    fun canUndo(context: Context): Boolean = File(context.filesDir, COPY).exists()

    /** Повертає стан до останнього імпорту. */
    fun undoImport(app: App) {
        val copy = File(app.filesDir, COPY)
        restore(app) { copy.inputStream() }
        // Reached only if restore succeeds. A failed undo leaves the copy in place for another
        // try.
        copy.delete()
        Journal.info(TAG, "the last import undone")
    }

    /** Сховища застосунку читають файли лише на старті, тож після заміни процес починається наново. */
    fun restart(context: Context) {
        Journal.info(TAG, "the app restarts")
        context.startActivity(Intent.makeRestartActivityTask(ComponentName(context, MainActivity::class.java)))
        // The new task is started before the process is killed, so the app comes back fresh.
        Process.killProcess(Process.myPid())
    }

    private fun keep(context: Context, copies: List<SavedCopy>) {
        context.getSharedPreferences(PREFS_SAVED, Context.MODE_PRIVATE).edit()
            .putString(KEY_SAVED, json.encodeToString(copies)).apply()
    }

    /** Пакує теперішній стан у [file]. */
    private fun pack(context: Context, file: File, history: Boolean, photos: Boolean): BackupManifest {
        val app = context.applicationContext as App
        val lab = app.feed.lab.value
        val manifest = newBackupManifest(
            version = BuildConfig.VERSION_NAME,
            created = LocalDate.now().toString(),
            locations = app.repository.locations.value.size,
            channels = lab.bots.size + lab.channels.size,
            pictures = if (photos) backupPictures(context.filesDir).size else 0,
            history = history,
            historyFrom = if (history) app.dayLog.days.value.values.flatMap { it.keys }.minOrNull() else null,
        )
        val settings = SETTINGS.associateWith { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).all
                .mapNotNull { (key, value) -> prefValueOf(value)?.let { key to it } }.toMap()
        }
        file.outputStream().use { packBackup(it, manifest, settings, context.filesDir, photos) }
        return manifest
    }

    /** Розпаковує копію, ставить файли на місце й переписує налаштування з неї. */
    private fun restore(context: Context, open: () -> InputStream) {
        val into = File(context.cacheDir, UNPACKED).apply { deleteRecursively(); mkdirs() }
        try {
            val unpacked = open().use { unpackBackup(it, into) }
            // Files are put in place before the preferences are rewritten.
            applyBackup(into, context.filesDir)
            for ((name, values) in unpacked.settings) {
                if (name !in SETTINGS) continue
                // clear() drops every key first, so keys absent from the backup are gone
                // afterwards and are not left at their current values.
                val edit = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
                // Values of any type not listed below are skipped, and sets keep only their String
                // members.
                for ((key, saved) in values) when (val value = saved.value()) {
                    is Boolean -> edit.putBoolean(key, value)
                    is Int -> edit.putInt(key, value)
                    is Long -> edit.putLong(key, value)
                    is Float -> edit.putFloat(key, value)
                    is String -> edit.putString(key, value)
                    is Set<*> -> edit.putStringSet(key, value.filterIsInstance<String>().toSet())
                }
                // Written at once: the process is restarted right after.
                edit.commit()
            }
        } finally {
            // Runs even when unpacking or applying throws, so the unpacked files never outlive the
            // call.
            into.deleteRecursively()
        }
    }
}
