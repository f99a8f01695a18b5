/*
 * Exercises the settings tab: page navigation with Back, the theme choice, quiet hours that hold
 * notices, adding a SvitloBot channel, and the log screen's live view and export. Checks read
 * on-screen texts through the Ui helper, the ui shared preferences, the feed and repository state,
 * and the shadow NotificationManager. Each test reaches the settings tab through openSettings,
 * which this package's other test classes also use, and the @After hook closes the activity.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.alerts.Channel
import io.github.zentafen.vartovyisvitla.alerts.Notifier
import io.github.zentafen.vartovyisvitla.core.BotChannel
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Town
import io.github.zentafen.vartovyisvitla.data.Location
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    /**
     * This is a getter, not a stored value, so every use reads the application of the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun close() = Ui.close()

    /**
     * Returns the title of each posted notification, or an empty string when a notice has no
     * title.
     */
    private fun shown(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }

    @Test
    fun `each page opens from its link and Back climbs to its parent page`() {
        val activity = openSettings()
        // Each pair is a link on the settings page and a text that only its page shows. The page
        // must replace the settings title, and the in-app Back button must bring that title back.
        for ((link, text) in listOf(
            "Сповіщення локацій" to "Ще немає жодної локації",
            "Джерела" to "ДТЕК: екстрені відключення",
            "Робота у фоні" to "присипляють застосунки у фоні",
            "Контакти" to "Київводоканал",
        )) {
            Ui.tap(link)
            assertTrue(link, Ui.shows(text) && !Ui.shows("Налаштування"))
            Ui.tap("Назад")
            assertTrue(link, Ui.shows("Налаштування") && !Ui.shows(text))
        }
        // lab/add/kyiv-region, then lab/town/kyiv-region/Буча: both climb to "lab".
        Ui.tap("Джерела")
        Ui.tap("Київська обл.")
        Ui.tap("＋ Додати населений пункт")
        Ui.type("Петропавлівська", "Буча")
        Ui.tap("Перевірити")
        // After the check the town gets a button for adding a SvitloBot channel and appears in the
        // list, and the feed's lab state holds exactly this one town.
        assertTrue(Ui.shows("＋ Канал СвітлоБота") && Ui.find("Буча") != null)
        assertEquals(listOf(Town("kyiv-region", "Буча")), app.feed.lab.value.towns)
        Ui.tap("Назад")
        assertTrue(Ui.shows("ДТЕК: екстрені відключення"))
        Ui.tap("Буча")
        // System Back from the town page must also return to the sources page, just as the
        // on-screen button does.
        activity.onBackPressedDispatcher.onBackPressed()
        Ui.settle()
        assertTrue(Ui.shows("ДТЕК: екстрені відключення"))
        Ui.tap("Назад")
        assertTrue(Ui.shows("Налаштування"))
    }

    @Test
    fun `a theme choice is stored and applied`() {
        openSettings()
        val prefs = app.getSharedPreferences("ui", Context.MODE_PRIVATE)
        // Each tap stores the enum name under "theme" in the ui prefs and updates Themes.choice
        // and Palette at once.
        Ui.tap("Темна")
        assertEquals("DARK", prefs.getString("theme", null))
        assertEquals(ThemeChoice.DARK, Themes.choice.value)
        assertFalse(Palette.isLight)
        Ui.tap("Світла")
        assertEquals("LIGHT", prefs.getString("theme", null))
        assertTrue(Palette.isLight)
    }

    @Test
    fun `quiet hours set on the page hold a notice until they end, test alerts pass through`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.repository.add(Location(name = "Дім", region = "kyiv", group = "GPV2.1"))
        openSettings()
        // A window from this hour to two hours on, picked on the clock dial.
        val hour = LocalDateTime.now(KYIV_ZONE).hour
        Ui.tap("Тихі години")
        Ui.tap("з 23:00")
        Ui.touch("$hour hours")
        Ui.tap("ОК")
        Ui.tap("до 07:00")
        // The % 24 wraps past midnight, so a start hour of 23 gives an end hour of 1, which
        // matches the %02d text the page shows.
        Ui.touch("${(hour + 2) % 24} hours")
        Ui.tap("ОК")
        assertTrue(Ui.shows("сповіщення з %02d:00 до %02d:00 чекатимуть ранку".format(hour, (hour + 2) % 24)))

        Notifier.show(app, Channel.CHANGES, app.repository.locations.value[0], "Графік змінився", "Стало: 17:00 – 21:00")
        // Inside the window the change notice is held, so nothing with its title is posted.
        assertFalse(shown().any { "Графік змінився" in it })
        // Test alerts pass through quiet hours. Three notices appear, each title prefixed with the
        // location name.
        Ui.tap("Тестові сповіщення")
        assertTrue(shown().containsAll(listOf("Дім · Графік змінився", "Дім · Відключення через 30 хв", "Дім · Графік на завтра")))

        val before = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size
        // All notices are cleared first, so afterwards only what the next tap releases can be
        // seen.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        assertTrue(before > 0 && shown().isEmpty())
        // Tapping quiet hours again ends the window. The held change notice is then posted, and it
        // is the only one.
        Ui.tap("Тихі години")
        assertEquals(listOf("Дім · Графік змінився"), shown())
    }

    @Test
    fun `a SvitloBot channel checked through the stand-in is added to the town's sources`() {
        app.repository.add(Location(name = "Дім", region = "kyiv", group = "GPV2.1"))
        // The queues offered for the channel are the groups of the region's schedule.
        runBlocking { app.repository.refresh("kyiv") }
        openSettings()
        Ui.tap("Джерела")
        Ui.tap("м. Київ")
        Ui.tap("м. Київ")
        Ui.tap("＋ Канал СвітлоБота")
        // An address that is not a SvitloBot channel is refused with a message naming it, and
        // waitFor lets the asynchronous check finish.
        Ui.type("Адреса каналу", "t.me/dtek_ua")
        Ui.tap("Перевірити")
        Ui.waitFor("«ДТЕК» — не канал СвітлоБота.")
        Ui.type("Адреса каналу", "https://t.me/svitlobot_kyiv_zodchykh")
        Ui.tap("Перевірити")
        Ui.waitFor("вул. Зодчих, 24")
        assertTrue(Ui.shows("Світла нема: "))
        // Choosing queue 2.1 and tapping add stores one BotChannel with that queue and the kyiv
        // region.
        Ui.tap("2.1")
        Ui.tap("Додати")
        assertEquals(listOf(BotChannel("svitlobot_kyiv_zodchykh", "вул. Зодчих, 24", "2.1", "kyiv", "")), app.feed.lab.value.bots)
        assertTrue(Ui.shows("черга 2.1 · t.me/svitlobot_kyiv_zodchykh"))
        Ui.tap("Назад")
        assertTrue(Ui.shows("каналів: 1"))
    }

    @Test
    fun `the log screen reads the journal live and shares its last day as a file`() {
        val activity = openSettings()
        val journal = File(app.filesDir, "journal.log")
        // A record dated two days back, in the journal's MM-dd HH:mm:ss format, is put before the
        // existing lines so the export can be shown to drop it.
        val old = LocalDateTime.now().minusDays(2).format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss"))
        journal.writeText("$old I Test: a record from two days ago\n" + journal.readText())
        Ui.tap("Лог")
        // This record is written after the log screen opened, so its appearance shows that the
        // screen follows the file live.
        Journal.info("Test", "a record written while the log is open")
        Ui.waitFor("I Test: a record written while the log is open")

        Ui.tap("Надіслати лог")
        Ui.tap("Надіслати")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.files", uri.authority)
        // The uri path is relative to cacheDir, so joining the two finds the exported file.
        val text = File(app.cacheDir, uri.path!!).readText()
        assertTrue(text.startsWith("Вартовий світла 1.0.0-release") && "лог за останню добу" in text)
        // Only the last day is exported: the new record is included and the two-day-old one is
        // left out.
        assertTrue("while the log is open" in text && "two days ago" !in text)
    }
}

/** The app opened as a person opens it, intro already seen, on its settings tab («Інше»). */
internal fun openSettings(): MainActivity {
    // Marking the intro seen first makes Ui.start open on the main screen, where the Інше tab
    // exists.
    Intro.seen(RuntimeEnvironment.getApplication())
    val activity = Ui.start()
    Ui.tap("Інше")
    return activity
}
