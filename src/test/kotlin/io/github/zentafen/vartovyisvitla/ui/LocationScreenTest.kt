/*
 * Opens a single location's screen in MainActivity through an intent that carries the location id,
 * over a Kyiv schedule for queue 1.1 loaded in setUp. The tests check the outage list, taps on the
 * dial, a tomorrow notice that opens the screen on tomorrow, deletion, and the screen's links and
 * district menu. setUp marks the intro seen, adds the location and runs repository.refresh to
 * completion before any test starts the activity. Tests read screen text and repository state
 * through the Ui helper, and the @After hook closes the activity.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.alerts.Channel
import io.github.zentafen.vartovyisvitla.alerts.Notifier
import io.github.zentafen.vartovyisvitla.data.Location
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A location's screen (job 6) from MainActivity, over the stand-in's Kyiv schedule for queue 1.1:
 * today 00:00–03:00, 08:00–11:00, 16:00–19:30; tomorrow 02:30–07:00, 13:00–17:30, 23:00–24:00.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LocationScreenTest {

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * One location is shared by every test, and its id is what the default intent passes in the
     * location extra.
     */
    private val home = Location(name = "Дім", region = "kyiv", group = "GPV1.1")

    @Before
    fun setUp() {
        Intro.seen(app)
        app.repository.add(home)
        // runBlocking waits for the schedule fetch to finish, so the tests never race it.
        runBlocking { app.repository.refresh("kyiv") }
    }

    @After
    fun close() = Ui.close()

    /**
     * The default intent opens MainActivity on this location's screen. The notification test
     * passes the intent taken from its notice instead.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java).putExtra("location", home.id)) = Ui.start(intent)

    @Test
    fun `a location shows its outages, and a pick on the list or on the dial tells of it`() {
        start()
        assertTrue(Ui.texts().containsAll(listOf("00:00 – 03:00", "08:00 – 11:00", "16:00 – 19:30")))
        assertTrue(Ui.shows("Торкнись відключення на колі або в списку"))

        Ui.tap("08:00 – 11:00")
        // Picking a row adds a detail line that starts with the range and its length, 3 hours for
        // 08:00–11:00.
        assertTrue(Ui.texts().any { it.startsWith("08:00 – 11:00 (3 год) · ") })

        // 17:00 on the ring, then the disc in the middle.
        Ui.tapDial(17 * 60)
        // 17:00 is 1020 minutes, which falls inside 16:00–19:30, so the detail for that outage (3
        // h 30 min) appears.
        assertTrue(Ui.texts().any { it.startsWith("16:00 – 19:30 (3 год 30 хв) · ") })
        // Passing null taps the central disc, which opens the markings sheet. The settle call
        // gives the sheet 400 ms to appear before its texts are read.
        Ui.tapDial(null)
        Ui.settle(400)
        assertTrue(Ui.shows("Позначки"))
        assertTrue(Ui.texts().containsAll(listOf("  16:00 – 19:30", "  Світла немає", "  19:30 – 24:00", "  Світло є")))
        Ui.tap("Закрити")
        assertFalse(Ui.shows("Позначки"))
    }

    @Test
    fun `a notice about tomorrow opens the location on tomorrow`() {
        // Notifier.show posts nothing until the notification permission is granted on the shadow
        // application.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.show(app, Channel.TOMORROW, home, "Графік на завтра", "Завтра\n🔴 02:30 – 07:00")
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notice's content intent is replayed as the launch intent, which follows the same
        // path as a tap on the notice.
        start(shadowOf(notice.contentIntent).savedIntent)

        assertTrue(Ui.texts().containsAll(listOf("02:30 – 07:00", "13:00 – 17:30", "23:00 – 24:00")))
        // Today's 08:00–11:00 is absent, which shows the screen opened on tomorrow.
        assertFalse(Ui.shows("08:00 – 11:00"))
        // Today is a tap away.
        Ui.tap("Сьогодні", exact = false)
        assertTrue(Ui.shows("08:00 – 11:00"))
    }

    @Test
    fun `delete asks first, then removes the location`() {
        start()
        Ui.tap("Видалити локацію")
        assertTrue(Ui.shows("Видалити «Дім»?"))
        Ui.tap("Скасувати")
        // Cancel must leave the repository untouched, with the one location still there.
        assertEquals(listOf(home.id), app.repository.locations.value.map { it.id })

        Ui.tap("Видалити локацію")
        Ui.tap("Видалити")
        assertTrue(app.repository.locations.value.isEmpty())
        assertFalse(Ui.shows("Видалити локацію"))
    }

    @Test
    fun `its links open the settings pages they name and its events, and its district is chosen from a menu`() {
        val activity = start()
        // Each link must open its page, with the page name visible and the delete button gone, and
        // system Back must then return to the location screen.
        for ((link, page) in listOf(
            "Сповіщення цієї локації" to "Сповіщення", "Джерела новин" to "Джерела", "Контакти ДТЕК і служб" to "Контакти",
        )) {
            Ui.tap(link)
            assertTrue(page, Ui.texts().contains(page) && !Ui.shows("Видалити локацію"))
            // Back goes through the activity's OnBackPressedDispatcher, as a hardware press would,
            // and settle lets the screen redraw.
            activity.onBackPressedDispatcher.onBackPressed()
            Ui.settle()
            assertTrue(Ui.shows("Видалити локацію"))
        }
        Ui.tap("Події та зведення")
        assertTrue(Ui.texts().containsAll(listOf("🏠 Дім", "Докладно")))
        activity.onBackPressedDispatcher.onBackPressed()
        Ui.settle()

        // The district is picked from a dropdown. The choice is saved on the stored location and
        // shown on the button with the ▾ marker.
        Ui.withMenu {
            Ui.tap("Район")
            Ui.tap("Дарницький")
        }
        assertEquals("Дарницький", app.repository.locations.value.single().district)
        assertTrue(Ui.shows("Дарницький  ▾"))
    }
}
