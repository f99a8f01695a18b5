/*
 * Runs the events tab, the post dialog, the location page under an emergency, and the post screen
 * opened from a notification. All of them work over data that setUp stores through a real check
 * and two feed posts, one from a power channel and one from DTEK. Both posts are parsed by the
 * feed's own rules and are stamped one minute before the test starts. Most of the checks find rows
 * by their visible text through Ui, and a tap on the week chart is placed by geometry taken from
 * the side filter row.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.alerts.Channel
import io.github.zentafen.vartovyisvitla.alerts.Checker
import io.github.zentafen.vartovyisvitla.alerts.Notifier
import io.github.zentafen.vartovyisvitla.core.Post
import io.github.zentafen.vartovyisvitla.core.dtekEvent
import io.github.zentafen.vartovyisvitla.core.powerEvent
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.emergencyOf
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The events tab (job 8) and the post screen (job 17) after a check through the stand-in has stored
 * the channels' events, the day log, the emergency of the Kyiv region and its alert: a place in
 * Sofiivska Borshchahivka (queue 3.2: 7 h 30 min without light today) hears the light from its
 * channel and the emergencies from DTEK. Two posts of a minute ago are stored besides, so the rows
 * looked for fall on today whatever the time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EventsScreenTest {

    /**
     * The Robolectric application, whose repository and feed every test writes to.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * place "sofia" matches the #sofia tag of the power post and the place of its channel, which
     * is how that channel's light reaches this location.
     */
    private val sofia = Location(
        name = "Софія", region = "kyiv-region", group = "GPV3.2", town = "Софіївська Борщагівка", place = "sofia",
    )
    /**
     * A second location, in the city region and on queue 1.1, to switch to from the menu.
     */
    private val home = Location(name = "Дім", region = "kyiv", group = "GPV1.1")
    /**
     * Now in Kyiv, cut to the whole minute and moved one minute back, so the post time prints as
     * HH:mm and matches the texts the screen shows.
     */
    private val at = LocalDateTime.now(KYIV_ZONE).withSecond(0).withNano(0).minusMinutes(1)
    // Made by the channels' own rules, as a check would read them.
    private val dark = powerEvent(post("power_sofia", 9001, "Світла нема з ${at.toLocalTime()}\n#sofia"), app.feed.rules)!!
    /**
     * The !! makes the test fail here if the DTEK rules do not recognise the text as an emergency.
     */
    private val urgent = dtekEvent(
        post("dtek_ua", 9002, "Київщина: застосовано екстрені відключення\nЧерез аварію на підстанції."), app.feed.rules,
    )!!

    /**
     * Both posts are stamped with the same moment, at, turned into an Instant through the Kyiv
     * zone.
     */
    private fun post(channel: String, id: Long, text: String) = Post(channel, id, at.atZone(KYIV_ZONE).toInstant(), text)

    @Before
    fun setUp() {
        // Marks the intro as seen so that starting the app opens the main screen directly.
        Intro.seen(app)
        // Sofia is added first and is the location the events tab opens on.
        app.repository.add(sofia)
        app.repository.add(home)
        // Turns on the power, emergency and accident feeds, so that the check and the screens take
        // the channels into account.
        app.feed.setLab(app.feed.lab.value.copy(power = true, emergencies = true, accidents = true))
        // The check stores the schedule, the day log, the Kyiv region's emergency and its alert
        // before the posts are added.
        runBlocking { Checker.run(app, "test") }
        // Stores each event with its post id as the channel's last seen id.
        app.feed.add("power_sofia", listOf(dark), 9001)
        app.feed.add("dtek_ua", listOf(urgent), 9002)
    }

    @After
    fun close() = Ui.close()

    private fun events() {
        Ui.start()
        Ui.tap("Події")
    }

    @Test
    fun `the events tab lists the shown location's alerts and posts by source, side and day, with the week's summary`() {
        events()
        assertTrue(Ui.texts().containsAll(listOf("🏠 Софія", "За опублікованим графіком", "Екстрені відключення")))
        // The week by the schedule: only today is logged yet.
        assertTrue(Ui.texts().containsAll(listOf("  Без світла", "7 год 30 хв", "  Зі світлом", "16 год 30 хв")))
        // The summary line starts with the week and has no filter named yet.
        assertTrue(Ui.shows("за тиждень — "))

        // The alert is of the emergency: it stands on the side without light.
        Ui.tap(" Зі світлом")
        // With only the with-light side chosen, nothing is left to list.
        assertTrue(Ui.shows("За цей період подій немає"))
        Ui.tap(" Без світла")
        // On the without-light side the emergency's alert is listed, and the summary names the
        // side.
        assertTrue(Ui.shows("Екстрені відключення") && Ui.shows("за тиждень · без світла — "))
        Ui.tap("Усе")

        val today = at.toLocalDate()
        // A tap on today's column narrows the summary to that weekday. WEEKDAYS_FOR uses dayOfWeek
        // − 1 because Monday is 1.
        tapChart(today)
        assertTrue(Ui.shows("за ${WEEKDAYS_FOR[today.dayOfWeek.value - 1]} — "))
        // A second tap on the same column returns to the whole week.
        tapChart(today)
        assertTrue(Ui.shows("за тиждень — "))

        Ui.tap(" Світло")
        // The power source shows where its facts come from, naming the channel's title.
        assertTrue(Ui.shows("Фактично, за даними: Світло на Софії"))
        // Each source filter shows only its own post.
        assertTrue(Ui.shows(dark.text) && !Ui.shows(urgent.text))
        Ui.tap(" ДТЕК")
        assertTrue(Ui.shows(urgent.text) && !Ui.shows(dark.text))

        // withMenu opens the location menu and runs the taps inside it.
        Ui.withMenu {
            Ui.tap("🏠 Софія")
            Ui.tap("🏠 Дім")
        }
        // The city home is on queue 1.1.
        assertTrue(Ui.texts().containsAll(listOf("🏠 Дім", "черга 1.1")))
        // The Kyiv region's post is not listed for a location in the city region.
        assertFalse(Ui.shows(urgent.text))
    }

    @Test
    fun `a post opens in a dialog, and ending the emergency there ends it`() {
        events()
        Ui.tap(" Світло")
        Ui.tap(dark.text, exact = false)
        // A dialog shows the channel name and a link to the post.
        assertTrue(Ui.shows("Світло на Софії") && Ui.shows("Відкрити допис"))
        // A power post has no button to end an emergency.
        assertFalse(Ui.shows("Екстрені скінчились"))
        Ui.tap("Закрити")

        // The emergency from setUp is still in force before the DTEK post is opened.
        assertNotNull(emergencyOf(sofia, app.repository.emergencies.value))
        Ui.tap(" ДТЕК")
        Ui.tap(urgent.text, exact = false)
        assertTrue(Ui.shows("ДТЕК") && Ui.shows("Відкрити допис"))
        // From the DTEK post's dialog, the emergency can be ended at once.
        Ui.tap("Екстрені скінчились")
        assertNull(emergencyOf(sofia, app.repository.emergencies.value))
        // The button disappears once there is no emergency left to end.
        assertFalse(Ui.shows("Екстрені скінчились"))
    }

    @Test
    fun `a location under an emergency shows it and the light its channel heard, and ends it by hand`() {
        // The location extra opens the app straight on Sofia's page.
        Ui.start(Intent(app, MainActivity::class.java).putExtra("location", sofia.id))
        assertTrue(Ui.texts().containsAll(listOf("ЕКСТРЕНІ ВІДКЛЮЧЕННЯ", "За повідомленням ДТЕК: Київщина")))
        // The page shows the outage time from the power post and names the channel it came from.
        assertTrue(Ui.texts().containsAll(listOf(" Світла немає", "  з ${at.toLocalTime()}", "За даними: Світло на Софії")))

        Ui.tap("Світло є — вимкнути екстрений режим")
        // Cancelling the confirmation leaves the emergency in place.
        Ui.tap("Скасувати")
        assertNotNull(emergencyOf(sofia, app.repository.emergencies.value))
        Ui.tap("Світло є — вимкнути екстрений режим")
        // Confirming removes it, and the banner goes with it.
        Ui.tap("ОК")
        assertNull(emergencyOf(sofia, app.repository.emergencies.value))
        assertFalse(Ui.shows("ЕКСТРЕНІ ВІДКЛЮЧЕННЯ"))
    }

    @Test
    fun `a notice's tap for a post opens it, and a post no longer kept closes at once`() {
        // Without this permission Notifier would post nothing for allNotifications to find.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.show(app, Channel.ACCIDENTS, sofia, urgent.title, urgent.text, post = urgent.id)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notice's content intent is what a tap would start; PostActivity is opened with the
        // intent saved inside it.
        val post = Ui.open(Robolectric.buildActivity(PostActivity::class.java, shadowOf(notice.contentIntent).savedIntent))
        Ui.settle()
        assertTrue(Ui.texts().containsAll(listOf(urgent.title, urgent.text, "Відкрити допис  ↗")))
        assertTrue(Ui.shows("· ДТЕК"))
        // A stored post keeps the screen open.
        assertFalse(post.isFinishing)

        // An id for which no post is stored makes the screen finish as soon as it opens.
        val gone = Ui.open(Robolectric.buildActivity(PostActivity::class.java, PostActivity.intent(app, "dtek_ua/1")))
        assertTrue(gone.isFinishing)
    }

    /** Taps the week's chart over [day]: the chart spans the row of sides above it, 190 dp high. */
    private fun tapChart(day: LocalDate) {
        // Layout sizes are in dp and are turned into pixels with the screen density.
        val dp = app.resources.displayMetrics.density
        val all = Ui.find("Усе")!!.boundsInRoot
        val on = Ui.find(" Зі світлом")!!.boundsInRoot
        // The chart's left edge is taken as 3 dp to the left of the "Усе" chip.
        val left = all.left - 3 * dp
        // The chart's width is taken from that left edge to 3 dp past the with-light chip, less 48
        // dp. It is divided into 6 steps between 7 day columns. For example, a left edge at 7 dp
        // and a right end at 393 dp give (393 − 7 − 48) / 6 ≈ 56 dp per day.
        val step = (on.right + 3 * dp - left - 48 * dp) / 6
        // The first column lies 34 dp in from the left edge, and the tap falls 100 dp into the 190
        // dp chart under the chip row. On Wednesday, with a 56 dp step, that is 7 + 34 + 2·56 =
        // 153 dp.
        Ui.tapAt(Ui.find("Усе")!!, Offset(left + 34 * dp + step * (day.dayOfWeek.value - 1), all.bottom + 3 * dp + 100 * dp))
    }

    private companion object {
        /**
         * The weekday forms as they read after "за", indexed from Monday.
         */
        val WEEKDAYS_FOR = listOf("понеділок", "вівторок", "середу", "четвер", "п'ятницю", "суботу", "неділю")
    }
}
