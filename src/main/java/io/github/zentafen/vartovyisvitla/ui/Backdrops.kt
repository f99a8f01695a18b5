package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.zentafen.vartovyisvitla.Journal
import java.io.File
import java.io.FileOutputStream
import java.util.Random
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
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

/** True inside content that is drawn over a backdrop. */
val LocalOnBackdrop = compositionLocalOf { false }

/** Height of the tab bar above the navigation bar. */
private val TAB_BAR = 80.dp

/** Paints the chosen backdrop behind the content. With [BackdropChoice.NONE] the modifier
 *  is returned unchanged. The backdrop is rendered once into an offscreen bitmap per size. */
@Composable
fun Modifier.appBackdrop(): Modifier {
    val choice = Backdrops.choice.collectAsState().value
    val own = Backdrops.own.collectAsState().value
    val ownChosen = Backdrops.ownChosen.collectAsState().value
    val lightVeil = Backdrops.veilLight.collectAsState().value
    val darkVeil = Backdrops.veilDark.collectAsState().value
    // All state is read before the NONE check, so a change to any of it recomposes this modifier.
    val customBitmap = own.firstOrNull { it.id == ownChosen }?.picture
    if (choice == BackdropChoice.NONE) return this
    val light = Palette.isLight
    // Each theme has its own veil strength.
    val veil = if (light) lightVeil else darkVeil
    // Height of the navigation bar, used to keep the floor above it.
    val nav = WindowInsets.navigationBars.getBottom(LocalDensity.current)
    return this.drawWithCache {
        // Width and height are raised to at least 1 because an Android bitmap cannot be created
        // with a zero side, which happens before the first layout pass.
        val offscreen = ImageBitmap(
            size.width.toInt().coerceAtLeast(1),
            size.height.toInt().coerceAtLeast(1),
        )
        // The offscreen canvas gets a draw scope of its own, so that every draw call in
        // paintBackdrop lands in the bitmap.
        CanvasDrawScope().draw(this, layoutDirection, Canvas(offscreen), size) {
            // The floor is the top edge of the tab bar, not the bottom of the window.
            val floor = size.height - nav - TAB_BAR.toPx()
            paintBackdrop(choice, light, customBitmap, floor, veil = veil)
        }
        // Per frame, only the finished bitmap is copied. The painting above runs again only when
        // the cache is rebuilt, for example on a size change.
        onDrawBehind { drawImage(offscreen) }
    }
}

/** Shadow for text over the backdrop: a white halo in the light theme,
 *  a soft dark shade in the dark theme. */
@Composable
fun backdropShadow(): Shadow? {
    val choice = Backdrops.choice.collectAsState().value
    if (choice == BackdropChoice.NONE) return null
    // No shadow over the user's own photo in the light theme.
    if (choice == BackdropChoice.CUSTOM && Palette.isLight) return null
    return if (Palette.isLight) {
        Shadow(Color.White, Offset(0f, 0f), 3.5f)
    } else {
        Shadow(Color(0xB3000000), Offset(0f, 1.5f), blurRadius = 5f)
    }
}

/** White text only over a light-theme photo whose veil is thin enough (at most 45). */
@Composable
private fun whiteOnPhoto(): Boolean {
    val lightVeil = Backdrops.veilLight.collectAsState().value
    // The threshold of 45 applies to the light-theme veil only.
    return LocalOnBackdrop.current && Palette.onPhoto && Palette.isLight && lightVeil <= Backdrops.MILK_FOR_DARK_WORDS
}

/** Primary text colour for content that sits directly on the backdrop. */
val groundText: Color
    @Composable get() = if (whiteOnPhoto()) Color.White else Palette.text

/** Secondary text colour for content that sits directly on the backdrop. */
val groundMuted: Color
    @Composable get() = if (whiteOnPhoto()) Color(0xFFE8E8E8) else Palette.muted

/** Dark soft pad behind content that sits directly on a photo backdrop; it fades out as the
 *  veil gets denser. [strip] limits the pad to a centred strip of that height. */
@Composable
fun Modifier.groundPad(side: Dp = 6.dp, top: Dp = 2.dp, strip: Dp? = null): Modifier {
    val ground = Backdrops.ground.collectAsState().value
    if (!ground || !LocalOnBackdrop.current || !Palette.onPhoto) return this
    val light = Palette.isLight
    val veil = (if (light) Backdrops.veilLight else Backdrops.veilDark).collectAsState().value
    val cap = if (light) 25 else 50
    // For example, in the light theme the cap is 25, so a veil of 10 gives (25 - 10) / 25 = 0.6
    // and a pad alpha of 0.3. A veil at or above the cap gives 0.
    val vis = ((cap - veil).toFloat() / cap).coerceIn(0f, 1f)
    // The veil is dense enough on its own: no pad.
    if (vis <= 0f) return this
    return drawBehind {
        val sidePx = side.toPx()
        val strip = strip?.let { minOf(it.toPx(), size.height) }
        // With a strip, topPx is negative and shrinks the pad. For a height of 100 and a strip of
        // 40, topPx is -30, so the pad spans from 30 to 70. Because the strip is capped at the
        // height, topPx is never positive here.
        val topPx = if (strip != null) -(size.height - strip) / 2f else top.toPx()
        val cap = size.height + topPx * 2f
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.5f * vis),
            topLeft = Offset(-sidePx, -topPx),
            size = Size(size.width + sidePx * 2f, cap),
            cornerRadius = CornerRadius(8.dp.toPx()),
        )
    }
}

/** Draws a backdrop of the chosen type. [floor] is the line the city and the power line
 *  stand on; [veil] is the custom photo's veil in percent, negative for the theme default. */
fun DrawScope.paintBackdrop(
    choice: BackdropChoice,
    light: Boolean,
    custom: ImageBitmap?,
    floor: Float = size.height,
    veil: Int = -1,
) {
    when (choice) {
        // These are the same colours own() uses when there is no picture.
        BackdropChoice.NONE -> drawRect(Color(if (light) 0xFFF4F3EF else 0xFF141414))
        BackdropChoice.SKY -> sky(light)
        BackdropChoice.CITY -> city(light, floor)
        BackdropChoice.LINES -> lines(light, floor)
        BackdropChoice.AURORA -> aurora(light)
        BackdropChoice.MINIMAL -> minimal(light)
        // A negative veil falls back to 25 in the light theme and 50 in the dark one, the same
        // values groundPad uses as its caps.
        BackdropChoice.CUSTOM -> own(custom, light, if (veil >= 0) veil else if (light) 25 else 50)
    }
}

/** Vertical gradient over the whole area. */
private fun DrawScope.gradient(vararg stops: Pair<Float, Color>) =
    drawRect(brush = Brush.verticalGradient(colorStops = *stops))

/** Round glow fading out to transparent. */
private fun DrawScope.glow(at: Offset, radius: Float, colour: Color) = drawCircle(
    brush = Brush.radialGradient(listOf(colour, Color.Transparent), center = at, radius = radius),
    radius = radius,
    center = at,
)

/*
 * SKY — a plain sky: a sun and clouds by day, stars at night.
 */

private fun DrawScope.sky(light: Boolean) {
    val w = size.width
    val h = size.height
    // A fixed seed keeps the same layout on every redraw. Adding or removing a nextFloat call
    // moves every shape drawn after it.
    val rnd = Random(7)
    if (light) {
        // Day sky with a sun.
        gradient(
            0f to Color(0xFFD9DDF3),
            0.38f to Color(0xFFF6E2D2),
            0.7f to Color(0xFFF8EFE4),
            1f to Color(0xFFF7F3EC),
        )
        val sun = Offset(w * 0.5f, h * 0.45f)
        // A wide warm halo around the sun.
        glow(sun, w * 0.62f, Color(0x40F5B860))
        drawCircle(Color(0x26FFD27A), w * 0.4f, sun)
        // Clouds made of three white ovals each.
        repeat(5) {
            val cx = rnd.nextFloat() * w
            val cy = h * (0.04f + rnd.nextFloat() * 0.22f)
            // This local shadows the scope's size, so inside this block it is the cloud width.
            val size = w * (0.22f + rnd.nextFloat() * 0.18f)
            repeat(3) { i ->
                drawOval(
                    Color.White.copy(alpha = 0.55f),
                    topLeft = Offset(cx - size / 2 + i * size * 0.28f, cy - size * 0.1f - (if (i == 1) size * 0.07f else 0f)),
                    size = Size(size * 0.5f, size * 0.22f),
                )
            }
        }
    } else {
        // Night sky with stars.
        gradient(
            0f to Color(0xFF0F1D3A),
            0.5f to Color(0xFF0C121E),
            1f to Color(0xFF0B0B0E),
        )
        glow(Offset(w * 0.5f, h * 0.45f), w * 0.7f, Color(0x33E6B84A))
        repeat(70) {
            drawCircle(
                Color.White.copy(alpha = 0.15f + rnd.nextFloat() * 0.45f),
                radius = (0.6f + rnd.nextFloat() * 1.4f) * w / 400f,
                center = Offset(rnd.nextFloat() * w, rnd.nextFloat() * h * 0.4f),
            )
        }
    }
}

/*
 * CITY — two layers of buildings standing on [floor]. The seed is fixed, so the city
 * stays the same on every redraw.
 */
private fun DrawScope.city(light: Boolean, floor: Float) {
    val w = size.width
    val h = size.height
    val rnd = Random(23)
    if (light) {
        gradient(
            0f to Color(0xFFCFE3F5),
            0.6f to Color(0xFFEEF3F6),
            1f to Color(0xFFF4F3EF),
        )
    } else {
        gradient(
            0f to Color(0xFF141A2E),
            0.6f to Color(0xFF10131C),
            1f to Color(0xFF0B0B0E),
        )
        // Soft glow in the middle of the night sky.
        glow(Offset(w * 0.5f, h * 0.45f), w * 0.65f, Color(0x1FE6B84A))
    }
    repeat(2) { layer ->
        val far = layer == 0 // the back layer is taller and has no windows.
        // Starting slightly left of 0 covers the left edge. The last building may run past the
        // right edge, since the loop stops only once x reaches w.
        var x = -w * 0.02f
        while (x < w) {
            val bw = w * (0.08f + rnd.nextFloat() * 0.10f)
            // Back buildings are 9–17% of the height and front ones 5–15%, so the back layer shows
            // above the front one.
            val bh = h * (if (far) rnd.nextFloat() * 0.08f + 0.09f else rnd.nextFloat() * 0.10f + 0.05f)
            // Buildings stand on the floor line.
            val by = floor - bh
            val col = when {
                light && far -> Color(0xFFD6DFE8)
                light -> Color(0xFFC3CEDA)
                far -> Color(0xFF131826)
                else -> Color(0xFF181D2A)
            }
            // Trimming w * 0.008 from each width leaves a thin gap between neighbouring buildings.
            drawRect(col, Offset(x, by), Size(bw - w * 0.008f, bh))
            // Lit windows on the front layer.
            if (!far) {
                val cell = w * 0.024f
                var wy = by + cell
                // The number of windows depends on the width, height and floor, so the sequence of
                // random draws, and with it the city, changes when the area is resized.
                while (wy < floor - cell) {
                    // Rows near the floor are mostly dark.
                    val grounded = wy > floor - h * 0.10f
                    var wx = x + cell * 0.7f
                    while (wx < x + bw - cell) {
                        // Near the floor on the left part of the screen the windows stay dark.
                        val nearCenter = grounded && wx < w * 0.42f
                        val roll = when {
                            // A roll of 1 is never below any threshold, so these windows are
                            // always dark.
                            nearCenter -> 1f
                            // The wider range lowers the chance of a lit window. In the light
                            // theme, 0.35 / 1.6 gives about 22% instead of 35%.
                            grounded -> rnd.nextFloat() * 1.6f
                            else -> rnd.nextFloat()
                        }
                        val wcol = when {
                            light && roll < 0.35f -> Color(0x88FFFFFF)
                            !light && roll < 0.15f -> Color(0x73FFC86E)
                            !light && roll < 0.18f -> Color(0x59B4DCFF)
                            else -> null
                        }
                        if (wcol != null) {
                            drawRect(wcol, Offset(wx, wy), Size(cell * 0.5f, cell * 0.62f))
                        }
                        wx += cell
                    }
                    wy += cell * 1.3f
                }
            }
            x += bw
        }
    }
}

/*
 * LINES — power line towers with sagging wires over a hill that lies on [floor].
 */
private fun DrawScope.lines(light: Boolean, floor: Float) {
    val w = size.width
    val h = size.height
    if (light) {
        gradient(
            0f to Color(0xFFD6E6F2),
            0.65f to Color(0xFFF3EFE6),
            1f to Color(0xFFEFE9DC),
        )
        // Low sun glow behind the hill.
        glow(Offset(w * 0.72f, floor - h * 0.04f), w * 0.55f, Color(0x59F5B860))
    } else {
        gradient(
            0f to Color(0xFF101827),
            0.65f to Color(0xFF14171D),
            1f to Color(0xFF0B0B0E),
        )
        glow(Offset(w * 0.72f, floor - h * 0.04f), w * 0.55f, Color(0x38E6B84A))
    }
    // The hill the towers stand on.
    val ground = floor - h * 0.015f
    val hill = Path().apply {
        moveTo(0f, ground)
        quadraticTo(w * 0.3f, ground - h * 0.04f, w * 0.6f, ground - h * 0.008f)
        quadraticTo(w * 0.85f, ground + h * 0.012f, w, ground - h * 0.02f)
        lineTo(w, h)
        // The hill is closed down to the bottom of the area, so it also fills the strip below the
        // floor.
        lineTo(0f, h)
        close()
    }
    drawPath(hill, if (light) Color(0xFFBCD8B4) else Color(0xFF0F1A14))
    // Four towers, two wires between each neighbouring pair.
    val support = if (light) Color(0x997D8794) else Color(0xB32C3442)
    val wire = if (light) Color(0x597D8794) else Color(0x4D8C96AA)
    val span = w * 0.04f
    // The pairs are the x fraction of the width and the tower height as a fraction of the area
    // height.
    val tops = listOf(0.07f to 0.075f, 0.38f to 0.062f, 0.69f to 0.068f, 0.97f to 0.055f).map { (fx, fh) ->
        Offset(w * fx, ground - h * 0.01f - h * fh)
    }
    for (p in tops) {
        drawLine(support, Offset(p.x, ground - h * 0.01f), p, strokeWidth = w * 0.008f)
        // Crossarm that holds the two wires.
        val sag = h * 0.012f
        drawLine(support, Offset(p.x - span, p.y + sag), Offset(p.x + span, p.y + sag), strokeWidth = w * 0.006f)
    }
    tops.zipWithNext().forEach { (a, b) ->
        for (side in listOf(-span, span)) {
            // This uses the same h * 0.012 offset as sag above, so each wire starts at the end of
            // a crossarm. The two values must change together.
            val s = Offset(a.x + side, a.y + h * 0.012f)
            val e = Offset(b.x + side, b.y + h * 0.012f)
            val cable = Path().apply {
                moveTo(s.x, s.y)
                val mid = (s.x + e.x) / 2f
                val dip = h * 0.018f
                // The control point sits dip below the chord's middle, so the curve's lowest point
                // is only dip / 2 below it.
                quadraticTo(mid, (s.y + e.y) / 2f + dip, e.x, e.y)
            }
            drawPath(cable, wire, style = Stroke(width = w * 0.003f))
        }
    }
}

/*
 * AURORA — blurred wavy bands of colour, with stars in the dark theme.
 */
private fun DrawScope.aurora(light: Boolean) {
    val w = size.width
    val h = size.height
    if (light) {
        gradient(
            0f to Color(0xFFE8F3F1),
            0.6f to Color(0xFFF3F1F6),
            1f to Color(0xFFF6F3EE),
        )
    } else {
        gradient(
            0f to Color(0xFF06121A),
            0.6f to Color(0xFF0B1016),
            1f to Color(0xFF0B0B0E),
        )
    }
    val waves = if (light) {
        listOf(Color(0x6678D2AA), Color(0x5996C8E6), Color(0x4DD2AAE6))
    } else {
        listOf(Color(0x4D2FBF71), Color(0x3D38C8BE), Color(0x2E786EDC))
    }
    // The bands are drawn on the native canvas, since the blur needs an android Paint
    // with a BlurMaskFilter.
    val os = drawContext.canvas
    waves.forEachIndexed { i, color ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color.toArgb()
            // The blur radius is 6% of the width, so the softness scales with the screen.
            maskFilter = BlurMaskFilter(0.06f * w, BlurMaskFilter.Blur.NORMAL)
        }
        // Upper edge of the band: a sine wave around the band's base line.
        val base = h * (0.12f + i * 0.11f)
        // The lower edge uses another wavelength and phase than the upper one.
        val line = 0.17f * w
        val path = android.graphics.Path().apply {
            // The path starts at -0.1w and runs to past 1.1w, so the blurred ends of the band fall
            // off screen.
            moveTo(-w * 0.1f, sin(-w * 0.1f / line + i) * h * 0.05f + base)
            var x = -w * 0.1f
            while (x <= w * 1.1f) {
                lineTo(x, sin(x / line + i) * h * 0.05f + base)
                x += w * 0.05f
            }
            val pitch = 0.21f * w
            // x is reused from the upper loop and now walks back from past the right edge, which
            // closes the band into one shape.
            while (x >= -w * 0.1f) {
                // The lower edge sits about 0.13h below the base line, and the different
                // wavelength varies the band's thickness.
                lineTo(x, 0.13f * h + base + sin(x / pitch + i * 2) * h * 0.04f)
                x -= w * 0.05f
            }
            close()
        }
        os.nativeCanvas.drawPath(path, paint)
    }
    // Stars in the dark theme.
    if (!light) {
        val rnd = Random(31)
        repeat(35) {
            drawCircle(
                Color.White.copy(alpha = 0.1f + rnd.nextFloat() * 0.35f),
                radius = (0.5f + rnd.nextFloat()) * w / 400f,
                center = Offset(rnd.nextFloat() * w, rnd.nextFloat() * h * 0.35f),
            )
        }
    }
}

/*
 * MINIMAL — a soft gradient with faint concentric circles and rays around one centre,
 * plus a fine grain.
 */
private fun DrawScope.minimal(light: Boolean) {
    val w = size.width
    val h = size.height
    if (light) {
        gradient(0f to Color(0xFFF6F5F2), 1f to Color(0xFFEFEEE9))
    } else {
        gradient(0f to Color(0xFF15161A), 1f to Color(0xFF0F1013))
    }
    // Faint black lines in the light theme, faint white ones in the dark theme.
    val line = if (light) Color(0x0D000000) else Color(0x0DFFFFFF)
    // Centre of the circles and the rays.
    val pole = Offset(w / 2f, h * 0.47f)
    // Concentric circles around the centre.
    var r = w * 0.17f
    // Circles keep growing until the radius reaches 1.2 heights, so the rings run past the screen
    // edges.
    while (r < h * 1.2f) {
        drawCircle(line, radius = r, center = pole, style = Stroke(w / 400f))
        r += w * 0.14f
    }
    // 24 rays from the centre, 1.5 screen heights long.
    val ornament = 24
    val reach = h.toDouble()
    val width = w / 400f
    for (i in 0 until ornament) {
        // With y = pole.y - cos(a), a = 0 points straight up and the angle grows clockwise.
        val a = i / ornament.toDouble() * 2 * Math.PI
        drawLine(
            line,
            pole,
            Offset(
                pole.x + (sin(a) * reach * 1.5).toFloat(),
                pole.y - (cos(a) * reach * 1.5).toFloat(),
            ),
            strokeWidth = width,
        )
    }
    // Fine grain: 3000 tiny squares at fixed random spots.
    val rnd = Random(5)
    val dotColor = if (light) Color(0x08000000) else Color(0x08FFFFFF)
    val dot = w / 360f
    repeat(3000) {
        drawRect(dotColor, Offset(rnd.nextFloat() * w, rnd.nextFloat() * h), Size(dot, dot))
    }
}

/**
 * CUSTOM — the user's own photo, centre-cropped to fill the area, under a veil of
 * [veilPct] percent (white in the light theme, black in the dark one).
 */
private fun DrawScope.own(bitmap: ImageBitmap?, light: Boolean, veilPct: Int) {
    if (bitmap == null) {
        // No picture: plain theme background.
        drawRect(Color(if (light) 0xFFF4F3EF else 0xFF141414))
        return
    }
    // Taking the larger ratio makes the photo cover the whole area. For example, a 1080x2400 area
    // over a 2000x2000 bitmap gives a scale of 1.2, a source of 900x2000 and srcX = 550.
    val scale = maxOf(size.width / bitmap.width, size.height / bitmap.height)
    // Clamping keeps the source rectangle inside the bitmap after truncation to Int.
    val srcW = (size.width / scale).toInt().coerceIn(1, bitmap.width)
    val srcH = (size.height / scale).toInt().coerceIn(1, bitmap.height)
    val srcX = (bitmap.width - srcW) / 2
    val srcY = (bitmap.height - srcH) / 2
    drawImage(
        image = bitmap,
        srcOffset = IntOffset(srcX, srcY),
        srcSize = IntSize(srcW, srcH),
        dstSize = IntSize(size.width.toInt(), size.height.toInt()),
    )
    // A zero veil draws nothing extra, and 100 gives a fully opaque cover.
    if (veilPct > 0) {
        drawRect((if (light) Color.White else Color.Black).copy(alpha = veilPct / 100f))
    }
}
