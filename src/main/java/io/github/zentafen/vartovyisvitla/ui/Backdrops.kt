package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import io.github.zentafen.vartovyisvitla.Journal
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ОФОРМЛЕНИЕ. Фон страницы: встроенное оформление или собственная картинка пользователя
 * (до [MAX_OWN]). Собственные картинки лежат в папке приложения, урезанные до `LONG_SIDE`.
 * Выбор, список, покров, имена и подложка переживают перезапуск.
 */
object Backdrops {
    /** Сколько собственных картинок можно принести. */
    const val MAX_OWN = 10

    const val MILK_FOR_DARK_WORDS = 45

    private const val OLD_FILE = "backdrop.jpg"    // прежняя одиночная картинка
    private const val FOLDER = "backdrops"         // список собственных
    private const val PREFS = "ui"
    private const val KEY = "backdrop"
    private const val KEY_OWN = "backdrop_own"     // id выбранной собственной
    private const val KEY_VEIL_LIGHT = "backdrop_veil_light"
    private const val KEY_VEIL_DARK = "backdrop_veil_dark"
    private const val KEY_NAME = "backdrop_name_"  // + id собственной
    private const val KEY_GROUND = "backdrop_ground"
    /** Длинная сторона сохраняемой картинки, px. */
    private const val LONG_SIDE = 2400

    /** Какое оформление выбрано. */
    private val _choice = MutableStateFlow(BackdropChoice.NONE)
    val choice: StateFlow<BackdropChoice> = _choice

    /** Собственные картинки, по имени файла. */
    private val _own = MutableStateFlow<List<OwnPicture>>(emptyList())
    val own: StateFlow<List<OwnPicture>> = _own

    /** id собственной, что идёт выбором. */
    private val _ownChosen = MutableStateFlow("")
    val ownChosen: StateFlow<String> = _ownChosen

    /** Непрозрачность покрова, %: своя для светлой и для тёмной темы. */
    private val _veilLight = MutableStateFlow(VEIL_LIGHT)
    val veilLight: StateFlow<Int> = _veilLight
    private val _veilDark = MutableStateFlow(VEIL_DARK)
    val veilDark: StateFlow<Int> = _veilDark
    const val VEIL_LIGHT = 25
    const val VEIL_DARK = 50

    /** Имена собственных, id → имя, не длиннее 24 знаков. Хранятся только в настройках. */
    private val _names = MutableStateFlow<Map<String, String>>(emptyMap())
    val names: StateFlow<Map<String, String>> = _names

    /** Подложка под словами. */
    private val _ground = MutableStateFlow(false)
    val ground: StateFlow<Boolean> = _ground

    private fun folder(context: Context): File =
        File(context.filesDir, FOLDER).apply { mkdirs() }

    fun setGround(context: Context, on: Boolean) {
        _ground.value = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_GROUND, on).apply()
        Journal.info(TAG, "ground under the words: $on")
    }

    /**
     * Непрозрачность покрова, 0–100 %. В журнал пишется только при `done`.
     */
    fun setVeil(context: Context, light: Boolean, percent: Int, done: Boolean = true) {
        // Every value is stored, even when done is false; only the log waits for done.
        val value = percent.coerceIn(0, 100)
        (if (light) _veilLight else _veilDark).value = value
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(if (light) KEY_VEIL_LIGHT else KEY_VEIL_DARK, value).apply()
        if (done) Journal.info(TAG, "veil on the ${if (light) "light" else "dark"} theme: $value%")
    }
    fun rename(context: Context, id: String, name: String) {
        // Trimmed before cutting to 24 characters. A name that is blank after trimming removes the
        // stored name instead.
        val clean = name.trim().take(24)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (clean.isEmpty()) {
            prefs.remove(KEY_NAME + id)
            _names.value = _names.value - id
        } else {
            prefs.putString(KEY_NAME + id, clean)
            _names.value = _names.value + (id to clean)
        }
        prefs.apply()
        Journal.info(TAG, "own backdrop $id named \"$clean\"")
    }

    /** Переносит старую одиночную картинку в список и читает всё сохранённое. */
    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Старая одиночная мигрирует в список, а файл — удаляется.
        val old = File(context.filesDir, OLD_FILE)
        if (old.exists()) {
            try {
                // A null decode adds nothing and leaves KEY_OWN unset.
                BitmapFactory.decodeFile(old.path)?.let { bitmap ->
                    val id = save(context, newId(), bitmap)
                    prefs.edit().putString(KEY_OWN, id).apply()
                }
                Journal.info(TAG, "the old own backdrop moved into the list")
            } catch (e: Exception) {
                Journal.error(TAG, "the old own backdrop could not be moved", e)
            }
            // Deleted even when decoding failed or gave null, so the move is tried only once.
            old.delete()
        }
        _own.value = folder(context)
            .listFiles { file -> file.name.endsWith(".jpg") }
            .orEmpty()
            .sortedBy { it.name }
            .mapNotNull { file ->
                try {
                    BitmapFactory.decodeFile(file.path)?.let { OwnPicture(file.nameWithoutExtension, it.asImageBitmap()) }
                } catch (e: Exception) {
                    Journal.error(TAG, "own backdrop ${file.name} could not be read", e)
                    null
                }
            }
        _ownChosen.value = prefs.getString(KEY_OWN, "").orEmpty()
        _veilLight.value = prefs.getInt(KEY_VEIL_LIGHT, VEIL_LIGHT)
        _veilDark.value = prefs.getInt(KEY_VEIL_DARK, VEIL_DARK)
        _ground.value = prefs.getBoolean(KEY_GROUND, false)
        _names.value = _own.value.mapNotNull { picture ->
            prefs.getString(KEY_NAME + picture.id, null)?.let { picture.id to it }
        }.toMap()
        _choice.value = prefs.getString(KEY, null)
            ?.let { saved -> BackdropChoice.entries.firstOrNull { it.name == saved } }
            ?: BackdropChoice.NONE
        // Выбрана собственная, а картинки уже нет — оформления нет.
        if (_choice.value == BackdropChoice.CUSTOM && current() == null)
            _choice.value = BackdropChoice.NONE
        // These flags must follow every change of choice; choose sets them the same way.
        Palette.onBackdrop = _choice.value != BackdropChoice.NONE
        Palette.onPhoto = _choice.value == BackdropChoice.CUSTOM
        Journal.info(TAG, "backdrop: ${_choice.value}, own pictures: ${_own.value.size}, veil ${_veilLight.value}% light, ${_veilDark.value}% dark, ground under words ${_ground.value}")
    }

    /** Собственная картинка с выбранным id, если она есть в списке. */
    fun current(): OwnPicture? =
        _own.value.firstOrNull { it.id == _ownChosen.value }

    /** Выбирает оформление; `ownId` учитывается только для CUSTOM. */
    fun choose(context: Context, choice: BackdropChoice, ownId: String = "") {
        _choice.value = choice
        Palette.onBackdrop = choice != BackdropChoice.NONE
        Palette.onPhoto = choice == BackdropChoice.CUSTOM
        // For other choices the last own id is kept and saved, so it survives a switch away from
        // CUSTOM.
        if (choice == BackdropChoice.CUSTOM) _ownChosen.value = ownId
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, choice.name)
            .putString(KEY_OWN, _ownChosen.value)
            .apply()
        Journal.info(TAG, "backdrop chosen: $choice ${if (choice == BackdropChoice.CUSTOM) ownId else ""}")
    }

    /** Добавляет собственную картинку и сразу выбирает её. */
    fun add(context: Context, uri: Uri) {
        // The limit is checked before any decoding or writing.
        if (_own.value.size >= MAX_OWN) {
            Journal.warn(TAG, "already $MAX_OWN own backdrops: not added")
            return
        }
        val id = newId()
        // keep has already logged the failure; the list and the choice stay unchanged.
        val picture = keep(context, id, uri) ?: return
        _own.value = _own.value + picture
        choose(context, BackdropChoice.CUSTOM, id)
    }

    /** Заменяет картинку: id и имя остаются те же. */
    fun replace(context: Context, id: String, uri: Uri) {
        val picture = keep(context, id, uri) ?: return
        _own.value = _own.value.map { if (it.id == id) picture else it }
        choose(context, BackdropChoice.CUSTOM, id)
    }

    /** Удаляет собственную картинку вместе с её именем. */
    fun delete(context: Context, id: String) {
        File(folder(context), "$id.jpg").delete()
        _own.value = _own.value.filterNot { it.id == id }
        // An empty name removes the stored name.
        if (id in _names.value) rename(context, id, "")
        Journal.info(TAG, "own backdrop $id deleted")
        // Falls back to no backdrop only when the deleted picture is the one being shown.
        if (_choice.value == BackdropChoice.CUSTOM && _ownChosen.value == id)
            choose(context, BackdropChoice.NONE)
    }

    /**
     * The id also names the file "<id>.jpg". Sorting by name keeps adding order while the
     * millisecond count has the same number of digits.
     */
    private fun newId(): String = "own_${System.currentTimeMillis()}"

    /** Урезает, кладёт в папку приложения и читает обратно. `null` — картинку взять не вышло;
     *  ошибка при этом уже записана. */
    private fun keep(context: Context, id: String, uri: Uri): OwnPicture? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Halves the sample size only while the halved long side still reaches LONG_SIDE, so the
        // decoded long side never drops below LONG_SIDE unless the source is smaller. Example:
        // 6000x4000 gives sample 2 (3000 ≥ 2400, 1500 < 2400), which decodes to 3000x2000. If the
        // bounds could not be read, outWidth is -1, so the check fails and sample stays 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= LONG_SIDE) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("the picture could not be decoded")
        save(context, id, bitmap)
        Journal.info(TAG, "own backdrop $id kept (from ${bounds.outWidth}x${bounds.outHeight})")
        // The picture is read back from the saved file, so what is shown matches the stored JPEG.
        BitmapFactory.decodeFile(File(folder(context), "$id.jpg").path)?.let { OwnPicture(id, it.asImageBitmap()) }
    } catch (e: Exception) {
        Journal.error(TAG, "the own backdrop could not be kept", e)
        null
    }

    /** Сжимает до [LONG_SIDE], кладёт в папку как JPEG. Отдаёт id. */
    private fun save(context: Context, id: String, bitmap: Bitmap): String {
        // Only shrinks, never enlarges. Example: 3000x2000 gives ratio 0.8 and becomes 2400x1600.
        // coerceAtLeast(1) keeps a very thin picture from scaling to a zero side, which
        // createScaledBitmap rejects.
        val ratio = min(1f, LONG_SIDE.toFloat() / max(bitmap.width, bitmap.height))
        val scaled = if (ratio < 1f)
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
        else bitmap
        // Writes over any existing file with the same id, which is how replace keeps the id.
        FileOutputStream(File(folder(context), "$id.jpg")).use { scaled.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return id
    }

    private const val TAG = "Backdrop"
}
