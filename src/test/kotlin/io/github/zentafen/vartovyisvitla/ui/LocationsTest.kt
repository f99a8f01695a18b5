package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Screens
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
    fun finish() = Screens.finish()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val names get() = app.repository.locations.value.map { it.name }

    @Test
    fun `cards - the compact view, pin, rename and remove from a card's menu`() {
        Screens.place("Дім")
        Screens.place("Робота", group = "GPV2.1")
        Screens.start()
        Screens.expect("м. Київ · черга 1.1")
        Screens.tap("Локації")
        Screens.tap("Дрібні картки")
        Screens.expect("Великі картки")
        assertEquals("compact", app.getSharedPreferences("ui", 0).getString("view", null))

        // The stars in card order: the second card's pins «Робота», which goes first and home.
        Screens.tap("Показувати на «Головній»")
        assertEquals(listOf(false, true), app.repository.locations.value.map { it.pinned })
        Screens.expect("Головна")
        Screens.tap("Головна")
        Screens.expect("м. Київ · черга 2.1")
        Screens.tap("Локації")

        // The menus in card order: the last is «Дім»'s.
        Screens.tap("Меню")
        Screens.expect("\uD83C\uDFE0 Дім")
        Screens.tap("Перейменувати")
        Ui.type("Назва локації", "Дача")
        Screens.tap("Зберегти")
        assertEquals(listOf("Дача", "Робота"), names)
        Screens.expect("Дача")

        Screens.tap("Меню")
        Screens.tap("Видалити")
        assertEquals(listOf("Робота"), names)
        assertFalse(Screens.shows("Дача"))
        Screens.tap("Меню")
        Screens.tap("Видалити")
        assertTrue(names.isEmpty())
        Screens.expect("Ще немає жодної локації")
    }

    @Test
    fun `Back returns as AppViewModel back says`() {
        Screens.place("Дім")
        val controller = Screens.start()
        val activity = controller.get()
        fun back(to: String) { Screens.back(activity); Screens.expect(to) }
        val home = "м. Київ · черга 1.1"
        val list = "Дрібні картки"
        val place = "Видалити локацію"
        val settings = "Показати знайомство знову"

        Screens.tap("Локації")
        Screens.tap("Дім")
        Screens.expect(place)
        back(list)
        back(home)
        // A location opened from home (its dial's disc) goes back home; its events go back to it.
        Screens.tapDial(null)
        Screens.expect("Торкнись відключення на колі")
        Screens.tap("Події та зведення")
        Screens.expect("Цей тиждень")
        back(place)
        back(home)
        Screens.tap("Події")
        back(home)
        // A settings page opened from the root climbs to it; the log goes back to settings.
        Screens.tap("Інше")
        Screens.tap("Сповіщення локацій")
        assertFalse(Screens.shows(settings))
        back(settings)
        Screens.tap("Лог")
        assertFalse(Screens.shows(settings))
        back(settings)
        back(home)
        // The add screen steps back through its own steps, then to the list.
        Screens.tap("Локації")
        Screens.tap("Додати локацію")
        Screens.tap("Одеська обл.")
        back("Обери регіон")
        back(list)
        // A page opened straight from the battery banner goes back where it was opened from.
        Screens.tap("Налаштувати ›", exact = false)
        Screens.expect("Робота у фоні")
        back(list)
        back(home)
        // Home leaves Back to the system.
        Screens.back(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a Kyiv address finds its queue`() {
        Intro.seen(app)
        Screens.start()
        Screens.tap("＋ Додати локацію")
        Screens.tap("м. Київ")
        Screens.settle(1500)
        Ui.type("Вулиця", "Хрещ")
        Screens.settle(1500)
        Screens.tap("вул. Хрещатик")
        Screens.settle(1000)
        Screens.tap("22")
        // The house's queues that the schedule knows, each a card.
        Screens.expect("Черга 4.1")
        Screens.tap("Черга 1.2")
        Screens.tap("Зберегти")
        Screens.settle(1000)
        val location = app.repository.locations.value.single()
        assertEquals(listOf("Черга 1.2", "kyiv", "GPV1.2", districtOfStreet("вул. Хрещатик")),
            listOf(location.name, location.region, location.group, location.district))
        Screens.expect("м. Київ · черга 1.2")
    }
}
