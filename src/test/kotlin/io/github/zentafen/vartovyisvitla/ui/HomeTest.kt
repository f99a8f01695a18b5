/*
 * Renders the home screen with real graphics to check the day dial, manual refresh and its rate
 * limit, renaming, copying the dial as a picture, the emergency banner and backdrops. Each test
 * creates its location with Ui.place, starts the activity, and then reads state both from the
 * app's stores and from drawn pixels. Drawings taken before and after a change are compared row by
 * row in the lower part of the screen, and the waits poll the stores while settling the UI in
 * short steps.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.alerts.Emergencies
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dayTotal
import io.github.zentafen.vartovyisvitla.core.intervals
import io.github.zentafen.vartovyisvitla.core.shortDuration
import io.github.zentafen.vartovyisvitla.data.Emergency
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes the captured pictures real pixels that can be compared.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeTest {

    @After
    fun finish() = Ui.close()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val today get() = LocalDate.now(KYIV_ZONE)

    @Test
    fun `the day dial shows the queue's outages, picks one by a tap on its arc, and shows tomorrow`() {
        Ui.place("Дім")
        Ui.start()
        val snapshot = app.repository.regions.value.getValue("kyiv").snapshot!!
        // The outages are read from the stored snapshot, so the test does not depend on which
        // hours the fetched day happens to hold.
        val outages = intervals(snapshot.hours(today, "GPV1.1")!!)
        assertTrue(outages.isNotEmpty())
        for (outage in outages) {
            val span = "${clock(outage.startMin)} – ${clock(outage.endMin)}"
            // The dial is tapped at the minute halfway through each outage, which lies on its arc.
            Ui.tapDial((outage.startMin + outage.endMin) / 2)
            Ui.expect(span)
            Ui.expect(shortDuration(outage.minutes))
            // A second tap on the picked one clears it.
            Ui.tapDial((outage.startMin + outage.endMin) / 2)
            // After the second tap the span label is gone.
            assertFalse(Ui.shows(span))
        }

        // The tomorrow tab is labelled with the day in d.MM format.
        Ui.tap("Завтра, " + today.plusDays(1).format(DateTimeFormatter.ofPattern("d.MM")))
        Ui.expect("за графіком без світла")
        // Tomorrow's total comes from the snapshot's next day, formatted the same way the screen
        // formats it.
        Ui.expect(shortDuration(dayTotal(snapshot.hours(today.plusDays(1), "GPV1.1")!!)))
    }

    @Test
    fun `no check on opening after a fresh one, refresh by hand twice within a minute gives the limit dialog, rename by the name, the picture copied`() {
        Ui.place("Дім")
        // Ui.place has already checked the region, so checkedAt is set.
        val checked = app.repository.regions.value.getValue("kyiv").checkedAt!!
        Ui.start()
        // Checked moments ago: opening the app checks nothing anew.
        Ui.finish()
        // The check time is unchanged, so no check ran on opening.
        assertEquals(checked, app.repository.regions.value.getValue("kyiv").checkedAt)
        Ui.tap("Оновити")
        // The check runs in the background; the button is back once it is over.
        for (wait in 1..40) if (app.repository.regions.value.getValue("kyiv").checkedAt!! == checked || !Ui.shows("Оновити")) Ui.settle(500)
        assertTrue(app.repository.regions.value.getValue("kyiv").checkedAt!!.isAfter(checked))
        // A second refresh within the minute is refused with a dialog instead of a check.
        Ui.tap("Оновити")
        Ui.expect("Перевірка зараз недоступна")
        Ui.expect("Щойно перевірено")
        Ui.tap("Зрозуміло")
        assertFalse(Ui.shows("Перевірка зараз недоступна"))

        // Tapping the location's name opens its editor.
        Ui.tap("Дім")
        Ui.type("Назва локації", "Дача")
        Ui.tap("Зберегти")
        assertEquals("Дача", app.repository.locations.value.single().name)
        Ui.expect("Дача")

        Ui.tap("  Копіювати")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The clip hands out, through the app's FileProvider, the picture saved in the cache.
        assertEquals("/shared/grafik_copy.png", clip.getItemAt(0).uri.path)
        val bytes = File(app.cacheDir, "shared/grafik_copy.png").readBytes()
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The picture holds the dial: more than one colour, as wide as the screen's content.
        assertTrue(picture.width > 800 && picture.height > picture.width)
        // Every tenth pixel down the middle column is sampled; more than three distinct colours
        // show that the dial was drawn.
        assertTrue((0 until picture.height step 10).map { picture.getPixel(picture.width / 2, it) }.distinct().size > 3)
    }

    @Test
    fun `an emergency shows its banner on the home until dismissed`() {
        // The location is kept so that its name can be looked for once the banner is gone.
        val home = Ui.place("Дім")
        Ui.start()
        // Begins an emergency for the "kyiv" region while the home screen is showing.
        Emergencies.begin(app, "kyiv", Emergency(note = "Аварія на підстанції"))
        Ui.expect("ЕКСТРЕНІ ВІДКЛЮЧЕННЯ")
        Ui.expect("Аварія на підстанції")
        Ui.expect("зараз діють")
        Ui.tap("Прибрати")
        assertFalse(Ui.shows("ЕКСТРЕНІ ВІДКЛЮЧЕННЯ"))
        // Dismissing the banner also clears the stored emergency.
        assertTrue(app.repository.emergencies.value.isEmpty())
        Ui.expect(home.name)
    }

    @Test
    fun `a chosen backdrop is stored and drawn, an own picture picked too`() {
        Ui.place("Дім")
        val activity = Ui.start()
        // The home as drawn before any backdrop is chosen, kept for comparison.
        val plain = Ui.draw(activity)
        Ui.tap("Інше")
        Ui.tap("Місто")
        // The choice is saved in the "ui" preferences under "backdrop".
        assertEquals("CITY", app.getSharedPreferences("ui", 0).getString("backdrop", null))
        Ui.tap("Головна")
        val city = Ui.draw(activity)
        // The city stands in the lower quarter of the home, where the plain home has its background.
        val rows = (city.height * 3 / 4 until city.height * 9 / 10 step 8)
        // A row counts as changed when any pixel, sampled every 8 pixels, differs from the plain
        // drawing.
        val changed = rows.count { y -> (0 until city.width step 8).any { x -> city.getPixel(x, y) != plain.getPixel(x, y) } }
        assertTrue(changed > rows.count() / 2)

        // An own picture, a red one, handed back by the system's picker: kept, chosen and drawn.
        val photo = File(app.cacheDir, "photo.png")
        // A 300 × 600 PNG filled with pure red.
        photo.outputStream().use { Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Ui.tap("Інше")
        Ui.tap("＋")
        // The "＋" button asks for a picture with ACTION_GET_CONTENT, and Ui.pick hands back the
        // red file.
        assertEquals(Intent.ACTION_GET_CONTENT, Ui.pick(activity, Uri.fromFile(photo)).action)
        // Polls for up to 40 × 250 ms until the picture has been taken in and chosen.
        for (wait in 1..40) if (Backdrops.choice.value != BackdropChoice.CUSTOM) Ui.settle(250)
        assertEquals("CUSTOM", app.getSharedPreferences("ui", 0).getString("backdrop", null))
        // The picture is stored as a JPEG under backdrops/<id> in the files folder, with the id
        // held by ownChosen.
        assertTrue(File(app.filesDir, "backdrops/${Backdrops.ownChosen.value}.jpg").isFile)
        Ui.tap("Головна")
        val own = Ui.draw(activity)
        // A pixel counts as red when its red channel exceeds twice its green plus 40. A row counts
        // when more than 1/16 of its sampled pixels are red, which JPEG shading still passes.
        val red = rows.count { y -> (0 until own.width step 8).count { x -> own.getPixel(x, y).let { Color.red(it) > 2 * Color.green(it) + 40 } } > own.width / 16 }
        // The red picture has to show in more than half of the sampled rows.
        assertTrue(red > rows.count() / 2)
    }
}
