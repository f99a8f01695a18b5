package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.core.districtOfStreet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationsTest {

    @After
    fun finish() = Ui.close()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val names get() = app.repository.locations.value.map { it.name }

    @Test
    fun `cards - the compact view, pin, rename and remove from a card's menu`() {
        Ui.place("Дім")
        Ui.place("Робота", group = "GPV2.1")
        Ui.start()
        Ui.expect("м. Київ · черга 1.1")
        Ui.tap("Локації")
        Ui.tap("Дрібні картки")
        Ui.expect("Великі картки")
        assertEquals("compact", app.getSharedPreferences("ui", 0).getString("view", null))

        // The stars in card order: the second card's pins «Робота», which goes first and home.
        Ui.tap("Показувати на «Головній»")
        assertEquals(listOf(false, true), app.repository.locations.value.map { it.pinned })
        Ui.expect("Головна")
        Ui.tap("Головна")
        Ui.expect("м. Київ · черга 2.1")
        Ui.tap("Локації")

        // The menus in card order: the last is «Дім»'s.
        Ui.tap("Меню")
        Ui.expect("\uD83C\uDFE0 Дім")
        Ui.tap("Перейменувати")
        Ui.type("Назва локації", "Дача")
        Ui.tap("Зберегти")
        assertEquals(listOf("Дача", "Робота"), names)
        Ui.expect("Дача")

        Ui.tap("Меню")
        Ui.tap("Видалити")
        assertEquals(listOf("Робота"), names)
        assertFalse(Ui.shows("Дача"))
        Ui.tap("Меню")
        Ui.tap("Видалити")
        assertTrue(names.isEmpty())
        Ui.expect("Ще немає жодної локації")
    }

    @Test
    fun `Back returns as AppViewModel back says`() {
        Ui.place("Дім")
        val activity = Ui.start()
        fun back(to: String) { Ui.back(activity); Ui.expect(to) }
        val home = "м. Київ · черга 1.1"
        val list = "Дрібні картки"
        val place = "Видалити локацію"
        val settings = "Показати знайомство знову"

        Ui.tap("Локації")
        Ui.tap("Дім")
        Ui.expect(place)
        back(list)
        back(home)
        // A location opened from home (its dial's disc) goes back home; its events go back to it.
        Ui.tapDial(null)
        Ui.expect("Торкнись відключення на колі")
        Ui.tap("Події та зведення")
        Ui.expect("Цей тиждень")
        back(place)
        back(home)
        Ui.tap("Події")
        back(home)
        // A settings page opened from the root climbs to it; the log goes back to settings.
        Ui.tap("Інше")
        Ui.tap("Сповіщення локацій")
        assertFalse(Ui.shows(settings))
        back(settings)
        Ui.tap("Лог")
        assertFalse(Ui.shows(settings))
        back(settings)
        back(home)
        // The add screen steps back through its own steps, then to the list.
        Ui.tap("Локації")
        Ui.tap("Додати локацію")
        Ui.tap("Одеська обл.")
        back("Обери регіон")
        back(list)
        // A page opened straight from the battery banner goes back where it was opened from.
        Ui.tap("Налаштувати ›", exact = false)
        Ui.expect("Робота у фоні")
        back(list)
        back(home)
        // Home leaves Back to the system.
        Ui.back(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a Kyiv address finds its queue`() {
        Intro.seen(app)
        Ui.start()
        Ui.tap("＋ Додати локацію")
        Ui.tap("м. Київ")
        Ui.settle(1500)
        Ui.type("Вулиця", "Хрещ")
        Ui.settle(1500)
        Ui.tap("вул. Хрещатик")
        Ui.settle(1000)
        Ui.tap("22")
        // The house's queues that the schedule knows, each a card.
        Ui.expect("Черга 4.1")
        Ui.tap("Черга 1.2")
        Ui.tap("Зберегти")
        Ui.settle(1000)
        val location = app.repository.locations.value.single()
        assertEquals(listOf("Черга 1.2", "kyiv", "GPV1.2", districtOfStreet("вул. Хрещатик")),
            listOf(location.name, location.region, location.group, location.district))
        Ui.expect("м. Київ · черга 1.2")
    }
}
