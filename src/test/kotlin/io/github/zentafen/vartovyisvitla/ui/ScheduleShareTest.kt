/*
 * Taps share on the home screen and inspects the chooser intent the app starts. That intent must
 * carry a PNG behind a content uri with read permission, a caption that starts with the location
 * and queue, and a separate caption for Telegram passed as replacement extras. The test then reads
 * the file behind the uri from the cache folder and decodes only its bounds, which confirms that
 * an image was really drawn. Native graphics mode lets that drawing happen.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Ui
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Sharing the schedule's picture (job 21) from the home screen, with real drawing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScheduleShareTest {

    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun close() = Ui.close()

    @Test
    fun `the home schedule is shared as a PNG through the chooser, with a caption of its own for Telegram`() {
        Ui.place("Дім")
        Ui.start()

        Ui.tap("  Поділитися")
        Ui.settle()
        // nextStartedActivity takes the intent the app launched, which here is the chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The uri path shared/grafik.png maps to the same relative path under cacheDir, and that
        // is the file read below.
        assertEquals("content://io.github.zentafen.vartovyisvitla.files/shared/grafik.png", uri.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("🏠 Дім · черга 1.1\n"))
        // REPLACEMENT_EXTRAS holds one bundle per package, and the Telegram bundle's text also
        // carries today's heading after the first line.
        val telegram = chooser.getBundleExtra("android.intent.extra.REPLACEMENT_EXTRAS")!!.getBundle("org.telegram.messenger")!!
        assertTrue(telegram.getString(Intent.EXTRA_TEXT)!!.startsWith("🏠 Дім · черга 1.1\nСьогодні"))

        // The file the uri names, in the folder the provider hands out.
        val picture = File(app.cacheDir, "shared/grafik.png").readBytes()
        // inJustDecodeBounds reads the type and size without loading pixels. More than 100 px in
        // each direction rules out an empty image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(picture, 0, picture.size, bounds)
        assertEquals("image/png", bounds.outMimeType)
        assertTrue(bounds.outWidth > 100 && bounds.outHeight > 100)
    }
}
