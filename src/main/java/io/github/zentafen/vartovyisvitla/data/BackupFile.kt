/*
 * Writes and restores the app's backup archive. The archive is a ZIP holding a JSON manifest,
 * serialized preferences, the locations file, optional history files and optional JPEG backdrops.
 * packBackup writes it. Restoring takes two steps: unpackBackup extracts only allowed entries into
 * a staging folder and validates their content, then applyBackup moves the staged files over the
 * live ones. peekBackup reads just the manifest, so backupSummary can describe a file before
 * anything is extracted; read and parse failures are turned into BackupRefused with a user-facing
 * Ukrainian message.
 */
package io.github.zentafen.vartovyisvitla.data

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.use
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Резервна копія — ZIP із маніфестом, налаштуваннями, локаціями, (за бажанням) історією та фонами.
 */

fun prefValueOf(value: Any?): PrefValue? = when (value) {
    is Boolean -> PrefValue("boolean", value.toString())
    is Int -> PrefValue("int", value.toString())
    is Long -> PrefValue("long", value.toString())
    is Float -> PrefValue("float", value.toString())
    is String -> PrefValue("string", value)
    is Set<*> -> PrefValue("set", items = value.filterIsInstance<String>())
    else -> null
}

/**
 * Highest format this code writes and accepts; checked refuses any manifest whose format is
 * larger.
 */
internal const val BACKUP_FORMAT = 1
private const val BACKUP_APP = "vartovyi-svitla"
private const val ENTRY_MANIFEST = "backup.json"
private const val ENTRY_SETTINGS = "settings.json"
private const val FILE_LOCATIONS = "locations.json"
/**
 * Each history file is packed only when the manifest says history is included and the file exists;
 * on unpack, each one present must parse as JSON.
 */
private val HISTORY_FILES = listOf("days.json", "feed.json", "alerts.json")
private const val FOLDER_PICTURES = "backdrops"

/**
 * A picture entry must be a single name inside backdrops/, made of letters, digits, underscores or
 * hyphens and ending in .jpg, so it can hold no further slash and no dot except the extension.
 */
private val PICTURE_ENTRY = Regex("""^backdrops/[A-Za-z0-9_-]+\.jpg$""")

private val backupJson = Json {
    // Lets decoding succeed when the JSON carries fields the target class does not declare.
    ignoreUnknownKeys = true
    // Properties still equal to their defaults are written anyway, so every manifest field appears
    // in the archive.
    encodeDefaults = true
}

/** Створює маніфест із правильними app і format. */
fun newBackupManifest(
    version: String,
    created: String,
    locations: Int,
    channels: Int,
    pictures: Int,
    history: Boolean,
    historyFrom: String?,
) = BackupManifest(BACKUP_APP, BACKUP_FORMAT, version, created, locations, channels, pictures, history, historyFrom)

/** Фони для резервної копії: файли з теки фонів, чиї імена підходять під [PICTURE_ENTRY], упорядковані за іменем. */
fun backupPictures(folder: File): List<File> {
    // listFiles returns null when the folder is missing or is not a directory; orEmpty turns that
    // into no pictures.
    val files = File(folder, FOLDER_PICTURES).listFiles().orEmpty()
    // The full entry path is tested, so the packed names are exactly the ones backupEntryAllowed
    // accepts; sorting by name gives a stable entry order.
    return files.filter { it.isFile && "$FOLDER_PICTURES/${it.name}".matches(PICTURE_ENTRY) }
        .sortedBy { it.name }
}

/** Чи можна розпакувати запис із таким іменем: лише відомі файли й фони. */
fun backupEntryAllowed(name: String): Boolean =
    name == ENTRY_MANIFEST || name == ENTRY_SETTINGS || name == FILE_LOCATIONS ||
        name in HISTORY_FILES || name.matches(PICTURE_ENTRY)

/** Пакує резервну копію в [out]: маніфест, префи, локації, (опційно) історію й фони. */
fun packBackup(
    out: OutputStream,
    manifest: BackupManifest,
    settings: Map<String, Map<String, PrefValue>>,
    folder: File,
    photos: Boolean,
) {
    // use closes the ZIP stream, which finishes the archive and also closes out.
    ZipOutputStream(out).use { zip ->
        zip.packText(ENTRY_MANIFEST, backupJson.encodeToString(manifest))
        zip.packText(ENTRY_SETTINGS, backupJson.encodeToString(settings))
        val locations = File(folder, FILE_LOCATIONS)
        // An empty JSON list is written when there is no locations file, because unpackBackup
        // requires locations.json to decode as a list of locations.
        if (locations.exists()) zip.packFile(FILE_LOCATIONS, locations) else zip.packText(FILE_LOCATIONS, "[]")
        if (manifest.history) for (name in HISTORY_FILES) {
            val file = File(folder, name)
            if (file.exists()) zip.packFile(name, file)
        }
        if (photos) for (file in backupPictures(folder)) zip.packFile("$FOLDER_PICTURES/${file.name}", file)
    }
}

private fun ZipOutputStream.packText(name: String, text: String) {
    putNextEntry(ZipEntry(name))
    // toByteArray encodes as UTF-8, matching decodeToString and readText on the reading side.
    write(text.toByteArray())
    closeEntry()
}

private fun ZipOutputStream.packFile(name: String, file: File) {
    putNextEntry(ZipEntry(name))
    // Only the file's stream is closed here; the ZIP stays open for the next entry.
    file.inputStream().use { it.copyTo(this) }
    closeEntry()
}

/** Відкидає чужий пакет і новіший формат із поясненням для користувача. */
private fun checked(manifest: BackupManifest): BackupManifest {
    // A different app id or a format below 1 means the file is not a backup at all; a newer format
    // gets its own message naming the version that wrote it.
    if (manifest.app != BACKUP_APP || manifest.format < 1) throw BackupRefused(NOT_A_BACKUP)
    if (manifest.format > BACKUP_FORMAT) {
        throw BackupRefused(
            "Файл зроблено новішою версією застосунку (${manifest.version}). " +
                "Онови застосунок — і він відкриється.",
        )
    }
    return manifest
}

/**
 * A kotlinx.serialization SerializationException is an IllegalArgumentException, so malformed or
 * mismatched JSON ends up as NOT_A_BACKUP.
 */
private fun manifestOf(text: String): BackupManifest = try {
    backupJson.decodeFromString(text)
} catch (e: IllegalArgumentException) {
    throw BackupRefused(NOT_A_BACKUP)
}

/** Читає з архіву лише маніфест і перевіряє його. */
fun peekBackup(input: InputStream): BackupManifest = try {
    ZipInputStream(input).use { zip ->
        while (true) {
            // Entries are skipped until the manifest appears; an archive without one runs out of
            // entries and is refused.
            val entry = zip.nextEntry ?: throw BackupRefused(NOT_A_BACKUP)
            if (entry.name == ENTRY_MANIFEST) break
        }
        // Читаємо на байт більше за ліміт, щоб помітити завеликий маніфест.
        val manifest = zip.readNBytes((MAX_MANIFEST_BYTES + 1).toInt())
        // With the 1 MiB limit, up to 1,048,577 bytes are requested; receiving all of them means
        // the manifest is over the limit.
        if (manifest.size > MAX_MANIFEST_BYTES) throw BackupRefused(NOT_A_BACKUP)
        checked(manifestOf(manifest.decodeToString()))
    }
} catch (e: IOException) {
    throw BackupRefused("Файл пошкоджено: прочитати його не вдалося.")
} catch (e: IllegalArgumentException) {
    throw BackupRefused("Файл пошкоджено: прочитати його не вдалося.")
}

/** Розпаковує дозволені записи в [into] з обмеженням розміру й перевіряє вміст;
 * на місце файли потім ставить [applyBackup]. */
fun unpackBackup(input: InputStream, into: File): UnpackedBackup {
    try {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Directories and any name rejected by backupEntryAllowed are skipped without
                // being written.
                if (entry.isDirectory || backupEntryAllowed(entry.name).not()) continue
                val target = File(into, entry.name)
                // This is needed for backdrops entries, whose subfolder does not exist yet in a
                // fresh staging folder.
                target.parentFile?.mkdirs()
                target.outputStream().use { out ->
                    var entryBytes = 0L
                    while (true) {
                        val n = zip.read(buf)
                        if (n < 0) break
                        entryBytes += n
                        total += n
                        // Decompressed bytes are counted as they arrive, so extraction stops once
                        // one entry passes 64 MiB or all entries together pass 256 MiB; the partly
                        // written file stays in into.
                        if (entryBytes > MAX_ENTRY_BYTES || total > MAX_TOTAL_BYTES) {
                            throw BackupRefused("Файл пошкоджено: прочитати його не вдалося.")
                        }
                        out.write(buf, 0, n)
                    }
                }
            }
        }
    } catch (e: IOException) {
        throw BackupRefused("Файл пошкоджено: прочитати його не вдалося.")
    } catch (e: IllegalArgumentException) {
        throw BackupRefused("Файл пошкоджено: прочитати його не вдалося.")
    }
    val manifestFile = File(into, ENTRY_MANIFEST)
    if (!manifestFile.exists()) throw BackupRefused(NOT_A_BACKUP)
    // The manifest is checked only after extraction, so an unsupported file is refused with the
    // content already staged in into.
    val manifest = checked(manifestOf(manifestFile.readText()))
    return try {
        // locations.json має бути списком локацій, файли історії — коректним JSON.
        val locations = File(into, FILE_LOCATIONS).readText()
        // The result is decoded only to check its shape and then dropped; applyBackup later moves
        // the file itself.
        backupJson.decodeFromString<List<Location>>(locations)
        for (name in HISTORY_FILES) {
            File(into, name).takeIf { it.exists() }?.let { backupJson.parseToJsonElement(it.readText()) }
        }
        // Settings must be present as well; they are returned parsed rather than moved, so the
        // caller applies preferences.
        val settings = backupJson.decodeFromString<Map<String, Map<String, PrefValue>>>(File(into, ENTRY_SETTINGS).readText())
        UnpackedBackup(manifest, settings)
    } catch (e: IOException) {
        throw BackupRefused("Файл пошкоджено: прочитати його не вдалося.")
    } catch (e: IllegalArgumentException) {
        throw BackupRefused("Файл пошкоджено: прочитати його не вдалося.")
    }
}

private const val NOT_A_BACKUP = "Це не резервна копія «Вартового світла»."

// Межі розміру маніфесту, одного запису й усього розпакованого.
private const val MAX_MANIFEST_BYTES = 1024L * 1024
private const val MAX_ENTRY_BYTES = 64L * 1024 * 1024
private const val MAX_TOTAL_BYTES = 256L * 1024 * 1024
private const val BROKEN = "Файл пошкоджено: прочитати його не вдалося."

/** Переносить розпаковані локації, історію й фони з [from] у [folder], замінюючи старі. */
fun applyBackup(from: File, folder: File) {
    // Each old file is deleted before the move, so a history file absent from the staged backup
    // leaves no old copy behind.
    for (name in HISTORY_FILES + FILE_LOCATIONS) {
        File(folder, name).delete()
        File(from, name).takeIf { it.exists() }?.let { moveInto(it, File(folder, name)) }
    }
    // The backdrops folder is replaced as a whole rather than merged.
    File(folder, FOLDER_PICTURES).deleteRecursively()
    File(from, FOLDER_PICTURES).takeIf { it.exists() }?.let { moveInto(it, File(folder, FOLDER_PICTURES)) }
}

/** Невдале перейменування не ковтаємо, а повідомляємо помилкою. */
private fun moveInto(source: File, target: File) {
    // renameTo reports failure by returning false; raising an exception here stops applyBackup,
    // and files handled before this one stay replaced.
    if (!source.renameTo(target)) throw java.io.IOException("${source.name} could not be moved into place")
}

private fun plural(count: Int, one: String, few: String, many: String): String {
    val word = when {
        // Teens are checked first: 11, 12 and 114 take many, 21 takes one, 3 and 24 take few, and
        // 0 and 5 take many.
        count % 100 in 11..14 -> many
        count % 10 == 1 -> one
        count % 10 in 2..4 -> few
        else -> many
    }
    return "$count $word"
}

/** Короткий підсумок для користувача, напр. «2 локації, 4 канали, історія з 08.07, 3 фото». */
fun backupSummary(manifest: BackupManifest): String {
    // historyFrom is split on '-' into year, month and day; anything other than three parts gives
    // null, and the year is left out when created starts with the same year text.
    val from = manifest.historyFrom?.split('-')?.takeIf { it.size == 3 }?.let { (y, m, d) ->
        if (manifest.created.startsWith(y)) "$d.$m" else "$d.$m.$y"
    }
    return listOf(
        plural(manifest.locations, "локація", "локації", "локацій"),
        plural(manifest.channels, "канал", "канали", "каналів"),
        when {
            !manifest.history -> "без історії"
            // A null from with history included means there was no start to report, which is shown
            // as no history yet.
            from != null -> "історія з $from"
            else -> "історії ще немає"
        },
        if (manifest.pictures > 0) "${manifest.pictures} фото" else "без фото",
    ).joinToString(", ")
}
