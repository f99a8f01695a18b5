/*
 * Drives the first-run intro through the Ui helper under Robolectric and checks that Intro.due
 * turns false once the intro is finished or skipped. Each test starts the main activity with
 * Ui.start, finds the visible page by matching on-screen texts against six known titles, and taps
 * buttons by their labels. The @After hook closes the activity so that each test starts fresh.
 */
package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.Ui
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
    fun finish() = Ui.close()

    /**
     * These are the page titles in the order the intro shows them. The walk test indexes into this
     * list, so adding or reordering a page means changing it here too.
     */
    private val titles = listOf("Графік на колі", "Усі адреси разом", "Сповіщення й події", "Зведення", "Віджети", "Робота у фоні")

    /** The one page title shown now. */
    private fun page(): String = Ui.texts().filter { it in titles }.single()

    private fun start() = Ui.start()

    @Test
    fun `the intro walks its six pages with next and back, and done marks it seen`() {
        val app = RuntimeEnvironment.getApplication()
        // A fresh application has not seen the intro yet, so the intro is due before the first
        // start.
        assertTrue(Intro.due(app))
        start()
        for (index in titles.indices) {
            assertEquals(titles[index], page())
            // On the third page (index 2) the test also steps back once and forward again, so Back
            // and Next must land on neighbouring titles.
            if (index == 2) {
                Ui.tap("‹ Назад")
                assertEquals(titles[1], page())
                Ui.tap("Далі")
                assertEquals(titles[2], page())
            }
            // Next is tapped on every page except the last. With six titles that is five taps,
            // which leaves the loop on the final page.
            if (index < titles.lastIndex) Ui.tap("Далі")
        }
        // The last page has no skip, and its button starts the app.
        assertFalse(Ui.shows("Пропустити"))
        Ui.tap("Почати")
        Ui.expect("Ще немає жодної локації")
        assertFalse(Intro.due(app))

        // A second start after finishing must open straight on the empty locations list, with no
        // intro title anywhere on screen.
        start()
        Ui.expect("Ще немає жодної локації")
        assertFalse(Ui.texts().any { it in titles })
    }

    @Test
    fun `skip marks the intro seen, and its last page's button opens Settings › background`() {
        val app = RuntimeEnvironment.getApplication()
        // The activity is kept so that Ui.back can press Back on it at the end.
        val activity = start()
        Ui.tap("Пропустити")
        Ui.expect("Ще немає жодної локації")
        assertFalse(Intro.due(app))

        // Settings shows it again; from its last page the background guide opens.
        Ui.tap("Інше")
        Ui.tap("Показати знайомство знову")
        assertEquals(titles[0], page())
        // From the first page, five taps of Next reach the last of the six pages.
        repeat(titles.size - 1) { Ui.tap("Далі") }
        Ui.tap("Налаштувати зараз")
        Ui.expect("Android дозволить застосунку перевіряти графік")
        assertFalse(Ui.shows("Почати"))
        // The page was opened directly: Back leaves the settings at once.
        Ui.back(activity)
        Ui.expect("Ще немає жодної локації")
    }
}
