/*
 * Exercises the alert pipeline under Robolectric, from a schedule check or feed read to the notice
 * it posts and the alarms it arms. Each test seeds the App's repository or feed and runs one pass:
 * Checker.run, FeedWatch.run, or a receiver's onReceive called by hand with the alarm's own
 * Intent. It then reads the result through shadows. Notifications are filtered by channel id, and
 * alarms by the receiver class their PendingIntent targets. A tap on a notice is imitated by
 * taking the Intent saved in its content intent. After each test Ui.close and a null WorkManager
 * delegate leave no activity, lock or work for the next test.
 */
package io.github.zentafen.vartovyisvitla.alerts

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Post
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dtekEvent
import io.github.zentafen.vartovyisvitla.core.intervals
import io.github.zentafen.vartovyisvitla.core.powerEvent
import io.github.zentafen.vartovyisvitla.core.powerEvents
import io.github.zentafen.vartovyisvitla.core.upcomingOutages
import io.github.zentafen.vartovyisvitla.data.DayLog
import io.github.zentafen.vartovyisvitla.data.Lab
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.ui.Intro
import io.github.zentafen.vartovyisvitla.ui.PostActivity
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The Robolectric runner gives each test a shadowed App, NotificationManager and AlarmManager, so
 * posted notices and armed alarms can be listed afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {

    /**
     * A getter, not a stored value, so each read takes the application RuntimeEnvironment holds at
     * that moment; the cast fails if it is not the app's App.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * The location most tests add; alerts, reminders and notice intents are keyed by its id.
     */
    private val home = Location(name = "Дім", region = "kyiv-region", group = "GPV1.1")
    /**
     * Formats hours and minutes the way notice titles and bodies show them, so expected strings
     * can be built from times.
     */
    private val hm = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Runs before every test, so the tests that expect a notice to appear have the notification
     * permission granted.
     */
    @Before
    fun allow() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** WorkManager's instance outlives the test's App: none is left for the next test. */
    @After
    fun stopWork() {
        // Ui.close waits for a running check and destroys any activity a test opened, and this
        // happens before the WorkManager delegate is dropped.
        Ui.close()
        // Cleared after every test, whether or not the test set a delegate.
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * allNotifications lists what is posted now, so cancelAll empties it, which the accident test
     * relies on for its second tick.
     */
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * A missing title extra turns into the string "null" through Kotlin's nullable toString, so
     * such a notice fails the title assertions instead of throwing.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * The body is read from the big-text extra, so the assertions expect notices built in that
     * style; when the extra is absent the result is "null".
     */
    private fun Notification.body() = extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
    /**
     * Matches on Channel.id, so notices from other channels never count toward single() or
     * emptiness checks.
     */
    private fun shown(channel: Channel) = notices.allNotifications.filter { it.channelId == channel.id }
    private fun titles(channel: Channel) = shown(channel).map { it.title() }

    /**
     * Keeps the alarms whose saved Intent names this receiver class; an alarm with no component is
     * dropped by the null-safe comparison.
     */
    private fun alarms(receiver: Class<*>): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /**
     * The exact Intent the alarm would deliver, passed to onReceive to fire the alarm without
     * waiting for its time.
     */
    private fun intentOf(alarm: ShadowAlarmManager.ScheduledAlarm): Intent = shadowOf(alarm.operation).savedIntent
    /**
     * Reads a local time in KYIV_ZONE as epoch milliseconds, the unit of triggerAtTime, whatever
     * zone the machine runs in.
     */
    private fun millis(at: LocalDateTime) = at.atZone(KYIV_ZONE).toInstant().toEpochMilli()

    /** Drops a kept event, so the next read of its channel finds it new. */
    private fun unread(id: String) = app.feed.recheck { if (it.id == id) null else it }

    @Test
    fun `a check keeps the schedule and its day log, then announces a changed day and tomorrow's schedule`() = runBlocking {
        app.repository.add(home)
        // The first check for home; the fetched days are kept per location and in the day log.
        Checker.run(app, "test")
        // Today is taken in KYIV_ZONE so it matches the day keys the check stored, even near
        // midnight on a machine in another zone.
        val today = LocalDate.now(KYIV_ZONE)
        val days = setOf(today.toString(), today.plusDays(1).toString())
        // First sight: the fetched days are taken in, nothing is told.
        assertEquals(days, app.alerts.notified(home.id)!!.keys)
        // The day log is keyed by region and group through DayLog.key, and it holds the same two
        // days as the notified map.
        assertEquals(days, app.dayLog.days.value.getValue(DayLog.key("kyiv-region", "GPV1.1")).keys)
        assertEquals(emptyList<Notification>(), shown(Channel.CHANGES) + shown(Channel.TOMORROW))

        // As if the last check had seen today without outages, and no tomorrow yet.
        app.alerts.remember(home.id, mapOf(today.toString() to List(24) { "yes" }))
        // Today's remembered hours now differ from the fetched ones, and tomorrow is no longer
        // remembered, so this check announces both.
        Checker.run(app, "test")
        assertEquals(listOf("Дім · Графік змінився"), titles(Channel.CHANGES))
        // The body quotes the old state, which was the remembered day with no outages.
        assertTrue(shown(Channel.CHANGES).single().body().contains("Було: відключень не було"))
        assertEquals(listOf("Дім · Графік на завтра"), titles(Channel.TOMORROW))
        // History stores titles without the location prefix that the posted notices carry, in the
        // order this list expects.
        assertEquals(listOf("Графік на завтра", "Графік змінився"), app.alerts.history.value.map { it.title })
        // Its tap opens the location on tomorrow.
        assertEquals(home.id, tap(Channel.TOMORROW).getStringExtra(Notifier.EXTRA_LOCATION))
        assertTrue(tap(Channel.TOMORROW).getBooleanExtra(Notifier.EXTRA_TOMORROW, false))
    }

    @Test
    fun `the periodic check is enqueued at start, and a reboot arms the reminder that then tells of the outage`() = runBlocking {
        // Robolectric installs no content providers: androidx.startup's, which starts WorkManager
        // before App.onCreate on a phone, is stood in for here, then the app starts again.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        // onCreate is run again after the delegate is set, so the App now finds WorkManager ready
        // and enqueues the unique "schedule-check" work.
        app.onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("schedule-check").get()
        // Exactly one work item exists under that name, and it is waiting.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })

        app.repository.add(home)
        // Fetches the schedules, so the region snapshot read below exists.
        app.repository.refreshAll()
        // Read before the receiver runs; the 5-second tolerance below covers the time between this
        // read and the moment the receiver arms its alarm.
        val now = LocalDateTime.now(KYIV_ZONE)
        RestartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The periodic check is kept as it was.
        assertEquals(work.map { it.id }, WorkManager.getInstance(app).getWorkInfosForUniqueWork("schedule-check").get().map { it.id })
        val snapshot = app.repository.regions.value.getValue("kyiv-region").snapshot!!
        // The first outage starting strictly after now; first throws if the fetched schedule holds
        // none ahead, which fails the test.
        val next = upcomingOutages(snapshot, home.group, now.toLocalDate()).first { it.start.isAfter(now) }
        val reminder = alarms(ReminderReceiver::class.java).single()
        assertEquals(next.start.toString(), intentOf(reminder).getStringExtra("start"))
        // The reminder is due 30 minutes before the start, but never earlier than 5 seconds from
        // now. For an outage at 14:00 seen at 13:45, 13:30 has passed, so 13:45:05 is expected.
        val remindAt = maxOf(millis(next.start.minusMinutes(30)), millis(now.plusSeconds(5)))
        assertTrue(Math.abs(reminder.triggerAtTime - remindAt) < 5_000)
        // The start or end of the outage has its own alarm, at the next boundary.
        val boundary = powerEvents(snapshot, home.group, now.toLocalDate()).first { it.at.isAfter(now) }
        // The boundary alarm must match to the millisecond, unlike the reminder.
        assertEquals(millis(boundary.at), alarms(PowerMomentReceiver::class.java).single().triggerAtTime)

        // Fires the reminder by hand with its own Intent.
        ReminderReceiver().onReceive(app, intentOf(reminder))
        val told = shown(Channel.REMINDERS).single()
        // The actual title is the assertion message, so a failure shows what was told.
        assertTrue(told.title(), told.title().startsWith("Дім · Відключення через"))
        assertTrue(told.body(), told.body().startsWith(next.start.format(hm) + " – "))
        assertEquals(next.start.toString(), app.alerts.reminded(home.id))
        // The next alarm is for the outage after it.
        assertNotEquals(next.start.toString(), intentOf(alarms(ReminderReceiver::class.java).single()).getStringExtra("start"))
    }

    @Test
    fun `a notice inside quiet hours is held and shown when the window ends`() {
        app.repository.add(home)
        val now = LocalDateTime.now(KYIV_ZONE)
        // The current minute of the day, from 0 to 1439.
        val minute = now.hour * 60 + now.minute
        val ui = app.getSharedPreferences("ui", 0)
        // Adding 1380 modulo 1440 gives an hour ago, and adding 60 gives an hour ahead. At 10:15
        // (minute 615) the window runs from 555 (09:15) to 675 (11:15), and the modulo wraps it
        // across midnight when needed.
        ui.edit().putBoolean("quiet_on", true).putInt("quiet_from", (minute + 1380) % 1440)
            .putInt("quiet_to", (minute + 60) % 1440).commit()
        // Quiet hours are read from preferences only by load, so every edit is followed by a load.
        Quiet.load(app)
        Notifier.show(app, Channel.CHANGES, home, "Графік змінився", "Сьогодні")
        assertEquals(emptyList<Notification>(), notices.allNotifications)
        val end = alarms(QuietReceiver::class.java).single()
        // The end alarm is set to the window's end, counted from the start of the current minute.
        assertEquals(millis(now.withSecond(0).withNano(0).plusMinutes(60)), end.triggerAtTime)

        // The window ends: the alarm lets the held notice out.
        ui.edit().putInt("quiet_to", minute).commit()
        // The window now ends at this minute, so the receiver finds quiet hours over.
        Quiet.load(app)
        QuietReceiver().onReceive(app, intentOf(end))
        assertEquals(listOf("Дім · Графік змінився"), titles(Channel.CHANGES))
    }

    /** Keeps a post of the power channel as read [minutes] ago, its text naming that time. */
    private fun powerPost(id: Long, minutes: Long, words: String) {
        // The post is dated the given minutes in the past, so its age can be compared with the
        // hold.
        val at = Instant.now().minusSeconds(minutes * 60)
        // The hashtag line gives the event its place, as "#sofia" gives "sofia" in FeedTest.
        val text = "$words з ${at.atZone(KYIV_ZONE).format(hm)}\n#sunny"
        // powerEvent returns null for text it cannot read, and !! then throws, so a change in the
        // text pattern fails here.
        app.feed.add("power_sofia", listOf(powerEvent(Post("power_sofia", id, at, text), app.feed.rules)!!), id)
    }

    @Test
    fun `a power post is told only after its hold, and a blink never`() = runBlocking {
        val sofia = Location(name = "Софія", region = "kyiv-region", group = "GPV3.2", place = "sofia")
        val sunny = Location(name = "Сонячний", region = "kyiv-region", group = "GPV2.1", place = "sunny")
        app.repository.add(sofia)
        app.repository.add(sunny)
        // Turns on the power feed through the lab settings; the other tests turn on accidents or
        // emergencies instead.
        app.feed.setLab(Lab(power = true))
        // The first read only keeps what it finds.
        FeedWatch.run(app)
        assertEquals(emptyList<Notification>(), notices.allNotifications)

        // Held by earlier passes: 2309 of 43 minutes ago, and one of two minutes ago.
        powerPost(2310, 2, "Світла нема")
        // Both posts are marked as held. The older one has passed its hold and is told, while the
        // two-minute one stays pending.
        app.feed.setPendingPower(setOf("power_sofia/2309", "power_sofia/2310"))
        FeedWatch.run(app)
        // The expected clock time comes from the kept event itself, not from the test's clock.
        val at = LocalDateTime.parse(app.feed.event("power_sofia/2309")!!.at).format(hm)
        assertEquals(listOf("Софія · Світла нема з $at"), titles(Channel.REAL_POWER))
        assertEquals("За даними каналу «Світло на Софії»", shown(Channel.REAL_POWER).single().body())
        assertEquals(setOf("power_sofia/2310"), app.feed.pendingPower())

        // The light came back a minute later: a blink, never told.
        powerPost(2311, 1, "Світло є")
        // The light returning a minute after 2310 makes that cut a blink, so it leaves pending and
        // is never posted.
        FeedWatch.run(app)
        assertEquals(emptySet<String>(), app.feed.pendingPower())
        assertEquals(listOf("Софія · Світла нема з $at"), titles(Channel.REAL_POWER))
    }

    @Test
    fun `an accident post near a location is told once, on the channel tick`() = runBlocking {
        app.repository.add(home)
        app.feed.setLab(Lab(accidents = true))
        // The first read only keeps what it finds, and FeedTick.schedule then arms the tick alarm
        // that tick() fires.
        FeedWatch.run(app)
        FeedTick.schedule(app)
        // Makes the accident post new again, so the tick pass posts it.
        unread("dtek_ua/8124")
        tick()
        val told = shown(Channel.ACCIDENTS).single()
        assertEquals("Київська обл. · Аварія · Бучанський район", told.title())
        assertEquals(PostActivity::class.java.name, tap(Channel.ACCIDENTS).component?.className)

        // Clears every posted notice, so the emptiness check below can only pass if the second
        // tick posts nothing.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        tick()
        assertEquals(emptyList<Notification>(), notices.allNotifications)
    }

    /** Fires the channel tick's alarm and waits until the pass has armed the next one. */
    private fun tick() {
        val alarm = alarms(FeedTickReceiver::class.java).single()
        // The tick is due 290 to 300 seconds ahead, about five minutes.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 290_000..300_000)
        // The old alarm is cancelled first, so the wait below ends only once the pass has armed a
        // new one.
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        FeedTickReceiver().onReceive(app, intentOf(alarm))
        val until = System.currentTimeMillis() + 30_000
        // Polls every 50 ms for up to 30 s; the loop ends silently on timeout, and the caller's
        // assertions then fail.
        while (alarms(FeedTickReceiver::class.java).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    @Test
    fun `an emergency post begins an emergency and a cancelling post ends it`() = runBlocking {
        app.repository.add(home)
        app.feed.setLab(Lab(emergencies = true))
        // The first read finds post 8123 and turns it into an emergency for kyiv-region.
        FeedWatch.run(app)
        assertEquals("dtek_ua/8123", app.repository.emergencies.value.getValue("kyiv-region").single().post)
        val begun = shown(Channel.EMERGENCY).single()
        assertEquals("Київська обл. · Екстрені відключення", begun.title())
        assertEquals("Графік погодинних відключень зараз не діє.\nЗа повідомленням ДТЕК: Київщина", begun.body())

        val off = Post("dtek_ua", 8125, Instant.now(), "Київщина: екстрені відключення скасовано, повертаємось до графіків.")
        // dtekEvent must read the post as an event, or !! throws; the next read then ends the
        // emergency.
        app.feed.add("dtek_ua", listOf(dtekEvent(off, app.feed.rules)!!), 8125)
        FeedWatch.run(app)
        // The region's entry is removed entirely, not left with an empty list.
        assertEquals(emptyMap<String, Any>(), app.repository.emergencies.value)
        assertEquals(listOf("Київська обл. · Екстрені відключення скасовано"), titles(Channel.EMERGENCY))
    }

    @Test
    fun `a notice's tap opens its location on tomorrow, or the post it tells of`() = runBlocking {
        app.repository.add(home)
        app.repository.refreshAll()
        app.feed.setLab(Lab(accidents = true))
        FeedWatch.run(app)
        Notifier.show(app, Channel.TOMORROW, home, "Графік на завтра", "Завтра")
        Notifier.show(app, Channel.ACCIDENTS, home, "Аварія", "Київщина", post = "dtek_ua/8124")
        // Marks the intro as seen, so MainActivity opens straight on the location.
        Intro.seen(app)

        Ui.start(tap(Channel.TOMORROW))
        val snapshot = app.repository.regions.value.getValue("kyiv-region").snapshot!!
        val today = LocalDate.now(KYIV_ZONE)
        // Formats a day's first outage as "start – end" with clock, the same way the screen shows
        // it.
        fun first(day: LocalDate) = intervals(snapshot.hours(day, home.group)!!).first().let { "${clock(it.startMin)} – ${clock(it.endMin)}" }
        // The check proves tomorrow is shown only if the first outages of the two days differ.
        assertTrue(Ui.texts().toString(), Ui.shows("🏠 Дім") && Ui.shows(first(today.plusDays(1))) && !Ui.shows(first(today)))
        // Closes MainActivity before opening PostActivity, so texts() reads only the post's
        // window.
        Ui.close()

        Ui.open(Robolectric.buildActivity(PostActivity::class.java, tap(Channel.ACCIDENTS)))
        Ui.settle()
        assertTrue(Ui.texts().toString(), Ui.shows("Аварія · Бучанський район") && Ui.shows("Київщина, Бучанський район: аварійні відключення"))
    }

    /**
     * single() throws unless exactly one notice is posted on the channel; the returned Intent is
     * what its tap would send.
     */
    private fun tap(channel: Channel): Intent = shadowOf(shown(channel).single().contentIntent).savedIntent
}
