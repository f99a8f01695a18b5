package io.github.zentafen.vartovyisvitla.ui

import android.content.ClipboardManager
import android.graphics.BitmapFactory
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Screens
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeTest {

    @After
    fun finish() = Screens.finish()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val today get() = LocalDate.now(KYIV_ZONE)

    @Test
    fun `the day dial shows the queue's outages, picks one by a tap on its arc, and shows tomorrow`() {
        Screens.place("Дім")
        Screens.start()
        val snapshot = app.repository.regions.value.getValue("kyiv").snapshot!!
        val outages = intervals(snapshot.hours(today, "GPV1.1")!!)
        assertTrue(outages.isNotEmpty())
        for (outage in outages) {
            val span = "${clock(outage.startMin)} – ${clock(outage.endMin)}"
            Screens.tapDial((outage.startMin + outage.endMin) / 2)
            Screens.expect(span)
            Screens.expect(shortDuration(outage.minutes))
            // A second tap on the picked one clears it.
            Screens.tapDial((outage.startMin + outage.endMin) / 2)
            assertFalse(Screens.shows(span))
        }

        Screens.tap("Завтра, " + today.plusDays(1).format(DateTimeFormatter.ofPattern("d.MM")))
        Screens.expect("за графіком без світла")
        Screens.expect(shortDuration(dayTotal(snapshot.hours(today.plusDays(1), "GPV1.1")!!)))
    }

    @Test
    fun `no check on opening after a fresh one, refresh by hand twice within a minute gives the limit dialog, rename by the name, the picture copied`() {
        Screens.place("Дім")
        val checked = app.repository.regions.value.getValue("kyiv").checkedAt!!
        Screens.start()
        // Checked moments ago: opening the app checks nothing anew.
        Screens.finish()
        assertEquals(checked, app.repository.regions.value.getValue("kyiv").checkedAt)
        Screens.tap("Оновити")
        // The check runs in the background; the button is back once it is over.
        for (wait in 1..40) if (app.repository.regions.value.getValue("kyiv").checkedAt!! == checked || !Ui.shows("Оновити")) Screens.settle(500)
        assertTrue(app.repository.regions.value.getValue("kyiv").checkedAt!!.isAfter(checked))
        Screens.tap("Оновити")
        Screens.expect("Перевірка зараз недоступна")
        Screens.expect("Щойно перевірено")
        Screens.tap("Зрозуміло")
        assertFalse(Screens.shows("Перевірка зараз недоступна"))

        Screens.tap("Дім")
        Ui.type("Назва локації", "Дача")
        Screens.tap("Зберегти")
        assertEquals("Дача", app.repository.locations.value.single().name)
        Screens.expect("Дача")

        Screens.tap("  Копіювати")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The clip hands out, through the app's FileProvider, the picture saved in the cache.
        assertEquals("/shared/grafik_copy.png", clip.getItemAt(0).uri.path)
        val bytes = File(app.cacheDir, "shared/grafik_copy.png").readBytes()
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The picture holds the dial: more than one colour, as wide as the screen's content.
        assertTrue(picture.width > 800 && picture.height > picture.width)
        assertTrue((0 until picture.height step 10).map { picture.getPixel(picture.width / 2, it) }.distinct().size > 3)
    }

    @Test
    fun `an emergency shows its banner on the home until dismissed`() {
        val home = Screens.place("Дім")
        Screens.start()
        Emergencies.begin(app, "kyiv", Emergency(note = "Аварія на підстанції"))
        Screens.expect("ЕКСТРЕНІ ВІДКЛЮЧЕННЯ")
        Screens.expect("Аварія на підстанції")
        Screens.expect("зараз діють")
        Screens.tap("Прибрати")
        assertFalse(Screens.shows("ЕКСТРЕНІ ВІДКЛЮЧЕННЯ"))
        assertTrue(app.repository.emergencies.value.isEmpty())
        Screens.expect(home.name)
    }

    @Test
    fun `a chosen backdrop is stored and drawn`() {
        Screens.place("Дім")
        val activity = Screens.start().get()
        val plain = Screens.draw(activity)
        Screens.tap("Інше")
        Screens.tap("Місто")
        assertEquals("CITY", app.getSharedPreferences("ui", 0).getString("backdrop", null))
        Screens.tap("Головна")
        val city = Screens.draw(activity)
        // The city stands in the lower quarter of the home, where the plain home has its background.
        val rows = (city.height * 3 / 4 until city.height * 9 / 10 step 8)
        val changed = rows.count { y -> (0 until city.width step 8).any { x -> city.getPixel(x, y) != plain.getPixel(x, y) } }
        assertTrue(changed > rows.count() / 2)
    }
}
