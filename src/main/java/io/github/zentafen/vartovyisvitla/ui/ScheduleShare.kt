/*
 * Turns an area of a view into a bitmap and passes a bitmap on, either to the clipboard or to the
 * system share sheet. Both copy and send first write a PNG into the cache subfolder named by
 * FOLDER. They then expose that file through a FileProvider URI with the authority packageName
 * plus ".files". Errors in both are logged, not thrown.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.compose.ui.geometry.Rect
import androidx.core.content.FileProvider
import io.github.zentafen.vartovyisvitla.Journal
import java.io.File
import java.io.FileOutputStream

/** Дає змогу поділитися графіком або його фрагментом. */
object ScheduleShare {

    /**
     * FileProvider.getUriForFile throws if the provider's paths do not cover this subfolder, and
     * copy and send would only log that error.
     */
    private const val FOLDER = "shared"
    private const val TAG = "Share"

    /** Пакети телеграм-клієнтів, яким дістається окремий підпис. */
    private val TELEGRAM_APPS = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
        "org.telegram.plus",
    )

    /** Малює вигляд і вирізає з картинки частину в межах `bounds`. */
    fun draw(view: View, bounds: Rect): Bitmap {
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        // Clamping keeps the cut inside the drawn picture. For a 1080x600 view with bounds (-5,
        // 100, 1200, 400), x=0 and y=100. Then width=1205 is clamped to 1080 and height stays 300.
        val x = bounds.left.toInt().coerceIn(0, view.width - 1)
        val y = bounds.top.toInt().coerceIn(0, view.height - 1)
        // The lower bound of 1 stops createBitmap from getting a zero or negative size when the
        // bounds are empty or inverted.
        val width = (bounds.right - bounds.left).toInt().coerceIn(1, view.width - x)
        val height = (bounds.bottom - bounds.top).toInt().coerceIn(1, view.height - y)
        Journal.debug(
            TAG,
            "picture drawn: view ${view.width}x${view.height}, cut $x,$y ${width}x$height",
        )
        return Bitmap.createBitmap(picture, x, y, width, height)
    }

    /** Скопіює картинку в буфер обміну, щоб вставити її, куди потрібно. */
    fun copy(context: Context, picture: Bitmap) {
        try {
            val folder = File(context.cacheDir, FOLDER).apply { mkdirs() }
            // The file name is fixed, so each copy overwrites the previous image.
            val file = File(folder, "grafik_copy.png")
            // If copy returns null, the original bitmap is compressed instead.
            val still = picture.copy(Bitmap.Config.ARGB_8888, false) ?: picture
            // PNG ignores the quality value, and use closes the stream even if compress throws.
            file.outputStream().use { still.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            // newUri asks the content resolver for the URI's MIME type to describe the clip.
            clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "Графік відключень", uri))
            Toast.makeText(context, "Скопійовано", Toast.LENGTH_SHORT).show()
            Journal.info(TAG, "picture copied: ${still.width}x${still.height}, ${file.length()} bytes")
        } catch (exception: Exception) {
            Journal.error(TAG, "the picture could not be copied", exception)
        }
    }

    /** Збереже фрагмент у кеш і відкриє системний лист із підписом. */
    fun send(
        context: Context,
        picture: Bitmap,
        caption: String,
        file: String = "grafik.png",
        title: String = "Поділитися графіком",
        /** Окремий підпис для телеграм-клієнтів, або `null`. */
        telegramCaption: String? = null,
    ) {
        try {
            val folder = File(context.cacheDir, FOLDER).apply { mkdirs() }
            // The file name comes from the caller, so a later send with the same name replaces the
            // cached image.
            val target = File(folder, file)
            val still = picture.copy(Bitmap.Config.ARGB_8888, false) ?: picture
            target.outputStream().use { still.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", target)
            val intent = Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, caption)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clipData makes the read grant apply to it when the chooser
            // forwards the intent.
            intent.clipData = ClipData.newRawUri(caption, uri)
            val chooser = Intent.createChooser(intent, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (telegramCaption != null) {
                val extras = Bundle()
                TELEGRAM_APPS.forEach { pkg ->
                    extras.putBundle(pkg, Bundle().apply { putString(Intent.EXTRA_TEXT, telegramCaption) })
                }
                // For a chosen package that is a key in this bundle, the chooser merges that
                // bundle into the intent. Those Telegram clients then get telegramCaption as
                // EXTRA_TEXT in place of caption.
                chooser.putExtra("android.intent.extra.REPLACEMENT_EXTRAS", extras)
            }
            context.startActivity(chooser)
            Journal.info(TAG, "picture shared: ${still.width}x${still.height}, ${target.length()} bytes, \"$caption\"")
        } catch (exception: Exception) {
            Journal.error(TAG, "the schedule could not be shared", exception)
        }
    }
}
