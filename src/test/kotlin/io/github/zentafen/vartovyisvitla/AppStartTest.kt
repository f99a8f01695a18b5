package io.github.zentafen.vartovyisvitla

import android.app.NotificationManager
import io.github.zentafen.vartovyisvitla.alerts.Channel
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.sortedGroups
import io.github.zentafen.vartovyisvitla.data.Places
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as a person sees it on a phone-sized screen: `mvn -B -q test -Dtest=AppStartTest`
 * writes each screen it passes as a PNG into target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {

    @After
    fun finish() = Ui.close()

    @Test
    fun `the first start - splash, intro, empty home, a location added, the tabs`() {
        val app = RuntimeEnvironment.getApplication() as App
        val activity = Ui.open(Robolectric.buildActivity(MainActivity::class.java))
        // App.onCreate: the journal, the towns and the notification channels. (The periodic check
        // needs WorkManager, which androidx.startup's provider brings up on a phone; Robolectric
        // installs no providers: alerts/AlertsTest stands in for it.)
        assertTrue(Journal.lines().any { "process started" in it })
        assertTrue(Places.raions("kyiv-region").isNotEmpty())
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(Channel.entries.map { it.id }.sorted(), channels.sorted())

        Ui.expect("Твій персональний контроль електропостачання")
        Ui.picture(activity, "1-splash")
        Ui.settle(1500)
        Ui.expect("Графік на колі")
        Ui.picture(activity, "2-intro")

        Ui.tap("Пропустити")
        Ui.expect("Ще немає жодної локації")
        Ui.picture(activity, "3-empty-home")

        Ui.tap("＋ Додати локацію")
        Ui.tap("Одеська обл.")
        Ui.settle(1500)
        // The queues are those of the region's schedule, as the stand-in serves it.
        val snapshot = app.repository.regions.value.getValue("odesa").snapshot!!
        val queues = sortedGroups(snapshot.groupNames.keys).map(::groupNumber)
        assertTrue(queues.isNotEmpty() && Ui.texts().containsAll(queues))
        Ui.picture(activity, "4-queues")
        Ui.tap(queues.first())
        Ui.type("Дім, робота…", "Дача")
        Ui.tap("\uD83C\uDFE1")
        Ui.picture(activity, "5-name")
        Ui.tap("Зберегти")
        Ui.settle(1000)

        val today = LocalDate.now(KYIV_ZONE)
        val location = app.repository.locations.value.single()
        assertEquals("Дача" to "\uD83C\uDFE1", location.name to location.icon)
        Ui.expect("Одеська обл. · черга ${queues.first()}")
        assertTrue(Ui.shows("Сьогодні, " + today.format(DateTimeFormatter.ofPattern("d.MM"))))
        // The dial's middle tells how long the light stays on or off from now.
        assertTrue(Ui.texts().any { it == "світло буде ще" || it == "світла не буде ще" })
        Ui.picture(activity, "6-home")

        Ui.tap("Локації")
        assertTrue(Ui.shows("Дача") && Ui.shows("черга ${queues.first()}"))
        Ui.picture(activity, "7-locations")
        Ui.tap("Події")
        Ui.expect("Цей тиждень")
        Ui.picture(activity, "8-events")
        Ui.tap("Інше")
        assertTrue(Ui.shows("Налаштування") && Ui.shows("Показати знайомство знову"))
        Ui.picture(activity, "9-settings")
        Ui.tap("Головна")
        Ui.expect("Одеська обл. · черга ${queues.first()}")
    }
}
