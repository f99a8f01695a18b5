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
    fun finish() = Screens.finish()

    @Test
    fun `the first start - splash, intro, empty home, a location added, the tabs`() {
        val app = RuntimeEnvironment.getApplication() as App
        val activity = Screens.launch().get()
        // App.onCreate: the journal, the towns and the notification channels. (The periodic check
        // needs WorkManager, which androidx.startup's provider brings up on a phone; Robolectric
        // installs no providers: alerts/AlertsTest stands in for it.)
        assertTrue(Journal.lines().any { "process started" in it })
        assertTrue(Places.raions("kyiv-region").isNotEmpty())
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(Channel.entries.map { it.id }.sorted(), channels.sorted())

        Screens.expect("Твій персональний контроль електропостачання")
        Screens.picture(activity, "1-splash")
        Screens.settle(1500)
        Screens.expect("Графік на колі")
        Screens.picture(activity, "2-intro")

        Screens.tap("Пропустити")
        Screens.expect("Ще немає жодної локації")
        Screens.picture(activity, "3-empty-home")

        Screens.tap("＋ Додати локацію")
        Screens.tap("Одеська обл.")
        Screens.settle(1500)
        // The queues are those of the region's schedule, as the stand-in serves it.
        val snapshot = app.repository.regions.value.getValue("odesa").snapshot!!
        val queues = sortedGroups(snapshot.groupNames.keys).map(::groupNumber)
        assertTrue(queues.isNotEmpty() && Screens.texts().containsAll(queues))
        Screens.picture(activity, "4-queues")
        Screens.tap(queues.first())
        Ui.type("Дім, робота…", "Дача")
        Screens.tap("\uD83C\uDFE1")
        Screens.picture(activity, "5-name")
        Screens.tap("Зберегти")
        Screens.settle(1000)

        val today = LocalDate.now(KYIV_ZONE)
        val location = app.repository.locations.value.single()
        assertEquals("Дача" to "\uD83C\uDFE1", location.name to location.icon)
        Screens.expect("Одеська обл. · черга ${queues.first()}")
        assertTrue(Screens.shows("Сьогодні, " + today.format(DateTimeFormatter.ofPattern("d.MM"))))
        // The dial's middle tells how long the light stays on or off from now.
        assertTrue(Screens.texts().any { it == "світло буде ще" || it == "світла не буде ще" })
        Screens.picture(activity, "6-home")

        Screens.tap("Локації")
        assertTrue(Screens.shows("Дача") && Screens.shows("черга ${queues.first()}"))
        Screens.picture(activity, "7-locations")
        Screens.tap("Події")
        Screens.expect("Цей тиждень")
        Screens.picture(activity, "8-events")
        Screens.tap("Інше")
        assertTrue(Screens.shows("Налаштування") && Screens.shows("Показати знайомство знову"))
        Screens.picture(activity, "9-settings")
        Screens.tap("Головна")
        Screens.expect("Одеська обл. · черга ${queues.first()}")
    }
}
