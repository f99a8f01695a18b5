package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.Screens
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
class IntroTest {

    @After
    fun finish() = Screens.finish()

    private val titles = listOf("Графік на колі", "Усі адреси разом", "Сповіщення й події", "Зведення", "Віджети", "Робота у фоні")

    /** The one page title shown now. */
    private fun page(): String = Screens.texts().filter { it in titles }.single()

    private fun start() = Screens.start()

    @Test
    fun `the intro walks its six pages with next and back, and done marks it seen`() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Intro.due(app))
        start()
        for (index in titles.indices) {
            assertEquals(titles[index], page())
            if (index == 2) {
                Screens.tap("‹ Назад")
                assertEquals(titles[1], page())
                Screens.tap("Далі")
                assertEquals(titles[2], page())
            }
            if (index < titles.lastIndex) Screens.tap("Далі")
        }
        // The last page has no skip, and its button starts the app.
        assertFalse(Screens.shows("Пропустити"))
        Screens.tap("Почати")
        Screens.expect("Ще немає жодної локації")
        assertFalse(Intro.due(app))

        start()
        Screens.expect("Ще немає жодної локації")
        assertFalse(Screens.texts().any { it in titles })
    }

    @Test
    fun `skip marks the intro seen, and its last page's button opens Settings › background`() {
        val app = RuntimeEnvironment.getApplication()
        val activity = start()
        Screens.tap("Пропустити")
        Screens.expect("Ще немає жодної локації")
        assertFalse(Intro.due(app))

        // Settings shows it again; from its last page the background guide opens.
        Screens.tap("Інше")
        Screens.tap("Показати знайомство знову")
        assertEquals(titles[0], page())
        repeat(titles.size - 1) { Screens.tap("Далі") }
        Screens.tap("Налаштувати зараз")
        Screens.expect("Android дозволить застосунку перевіряти графік")
        assertFalse(Screens.shows("Почати"))
        // The page was opened directly: Back leaves the settings at once.
        Screens.back(activity.get())
        Screens.expect("Ще немає жодної локації")
    }
}
