/*
 * Tests the home-screen widgets under Robolectric, from the stored schedule to the views a
 * launcher would show. Each test stores locations through the app's repository, places widgets by
 * binding ids in the shadow AppWidgetManager and calling the receiver's onReceive directly, then
 * polls the main looper until the rendered views show the expected words. Views are read as flat
 * word lists of content descriptions and TextView texts, and taps climb from a matching view to
 * its nearest clickable ancestor. WorkManager is installed before each test and cleared after it,
 * and each test uses its own range of widget ids.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Moment
import io.github.zentafen.vartovyisvitla.core.momentOf
import io.github.zentafen.vartovyisvitla.data.Location
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

/** Native graphics: the dial is drawn through Compose's ImageBitmap, which the legacy mode cannot make. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * The widgets show this location as "🏠 Дім", which the tests wait for.
     */
    private val home = Location(name = "Дім", region = "kyiv-region", group = "GPV1.1")
    /**
     * A getter, so each use takes the shadow of the AppWidgetManager for the current test's App.
     */
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The order sets the ids: kind i becomes id 11+i or 21+i, so indices 1 and 3 (ids 12 and 14)
     * are the wide kinds and index 4 (ids 15 and 25) is the dial.
     */
    private val kinds = listOf(
        SmallWidgetReceiver::class.java, WideWidgetReceiver::class.java, SmallCardWidgetReceiver::class.java,
        WideCardWidgetReceiver::class.java, DialWidgetReceiver::class.java,
    )

    /** Robolectric installs no content providers, so WorkManager (Glance runs on it) is started here. */
    @Before
    fun startWork() = WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))

    /** WorkManager's instance outlives the test's App: none is left for the next test. */
    @After
    fun stopWork() {
        // Runs while the WorkManager delegate is still set, so a check the test started can finish
        // and the opened activities close first.
        Ui.close()
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Places a widget of [receiver] under [id] as a launcher does: bound, then its receiver told to
     * update it, which also makes Glance (whose list of receivers outlives the test) know the
     * receiver. Glance keeps its sessions by id too, so each test takes its own ids.
     */
    private fun place(id: Int, receiver: Class<*>, width: Int = 0) {
        // Binding the id to the receiver's provider is what lets getViewFor(id) return the
        // widget's view later.
        manager.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) })
        // Width is set only when given; min and max are equal, so the widget has one size, always
        // 130 high.
        if (width > 0) AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, bundleOf(
            AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to width, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH to width,
            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT to 130, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 130,
        ))
        // Handed to the receiver itself: Robolectric would deliver the broadcast to all five.
        (receiver.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Before the first render, getViewFor may give null, and words(null) is empty, so this
        // waits for a drawn widget.
        await("widget $id to be drawn") { words(manager.getViewFor(id)).isNotEmpty() }
    }

    /**
     * Depth-first: a view's description comes before its text or children, so a TextView with a
     * description yields both.
     */
    private fun words(view: View?): List<String> = listOfNotNull(view?.contentDescription?.toString()) + when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until [done] holds, for at most 30 s. */
    private fun await(what: String, done: () -> Boolean) {
        // The limit is on the real clock, since background threads render the widgets.
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "waited in vain for $what" }
            // Advances the looper's clock by 100 ms, then sleeps 20 ms of real time so work on
            // other threads can post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The words widget [id] shows once it shows [part]. */
    private fun shown(id: Int, part: String): List<String> {
        // The message is built once, at the call, so a failure reports the words shown when
        // waiting began.
        await("\"$part\" on widget $id: ${words(manager.getViewFor(id))}") { words(manager.getViewFor(id)).any { it.contains(part) } }
        // Read again after the match, so the list reflects the latest render.
        return words(manager.getViewFor(id))
    }

    /** Taps what shows [word] on widget [id]: the nearest view Glance made clickable. */
    private fun tap(id: Int, word: String) {
        // Returns the first view, parent before children, whose description or text equals word
        // exactly.
        fun find(view: View?): View? = when {
            view?.contentDescription == word || (view as? TextView)?.text?.toString() == word -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Throws if no view matches or none up the parent chain has a click listener.
        generateSequence(find(manager.getViewFor(id))) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /**
     * Fails unless exactly one scheduled alarm's saved intent targets [receiver].
     */
    private fun alarm(receiver: Class<*>): ShadowAlarmManager.ScheduledAlarm =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    @Test
    fun `each widget shows its location's state from the stored schedule`() = runBlocking<Unit> {
        app.repository.add(home)
        // Fetches the schedules so the widgets draw from stored data.
        app.repository.refreshAll()
        // The launcher gives the wide ones their width.
        kinds.forEachIndexed { i, kind -> place(11 + i, kind, if (i == 1 || i == 3) 300 else 130) }
        // Only ids 11–14, the list widgets; the value is how many "HH:MM – HH:MM" ranges each
        // shows, for example 3 on a narrow widget against 5 on a wide one.
        val spans = (11..14).associateWith { id ->
            val words = shown(id, "🏠 Дім")
            assertTrue(words.toString(), "черга 1.1" in words && words.any { it.startsWith("Оновлено о ") })
            assertTrue(words.toString(), words.any { it.startsWith("зараз · світл") })
            words.count { it.matches(Regex("\\d\\d:\\d\\d – \\d\\d:\\d\\d")) }
        }
        // A wide one shows more of the day than a narrow one.
        assertTrue(spans.toString(), spans.getValue(12) > spans.getValue(11) && spans.getValue(14) > spans.getValue(13))
        // The day switch turns it to tomorrow.
        tap(11, "Завтра")
        // After the switch its label flips to "Сьогодні", so this waits for tomorrow's view.
        val tomorrow = shown(11, "Сьогодні")
        assertTrue(tomorrow.toString(), "світла не буде" in tomorrow && "Завтра" !in tomorrow)
        // The dial widget, id 15, is checked only for its title.
        shown(15, "Графік дня")
    }

    @Test
    fun `without a location each widget asks for one`() = runBlocking<Unit> {
        // With no location stored and width 0, no size options are set either.
        kinds.forEachIndexed { i, kind -> place(21 + i, kind) }
        for (id in 21..25) shown(id, "Додай локацію в застосунку")
    }

    @Test
    fun `the setup screen saves the chosen location and style and returns OK`() = runBlocking {
        app.repository.add(home)
        // Pinned, and shown on the setup screen as "💼 Робота".
        val work = Location(name = "Робота", region = "kyiv", group = "GPV2.1", icon = "💼", pinned = true)
        app.repository.add(work)
        place(31, SmallWidgetReceiver::class.java)
        // Opens as a launcher would, with the widget's id as the extra.
        val setup = Ui.open(Robolectric.buildActivity(
            WidgetConfigActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 31),
        ))
        await("the setup screen") { Ui.shows("Налаштування віджета") }
        assertTrue(Ui.shows("💼 Робота"))
        Ui.tap("Темна")
        Ui.tap("Круглі")
        Ui.tap("Додати на робочий стіл")
        await("the screen to close") { setup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        assertEquals(31, shadowOf(setup).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The Glance id is looked up from app-widget id 31, then its stored preferences are read.
        val saved = getAppWidgetState(app, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(app).getGlanceIdBy(31))
        assertEquals(work.id, saved[WIDGET_LOCATION])
        assertEquals(WidgetStyle(0, THEME_DARK, CORNERS_ROUND), WidgetStyle.of(saved))
    }

    @Test
    fun `the refresh button starts a one-off check`() = runBlocking {
        app.repository.add(home)
        place(41, WideWidgetReceiver::class.java)
        Widgets.refresh(app)
        shown(41, "🏠 Дім")
        tap(41, "Оновити")
        // The one-off check runs as unique work named "schedule-check-once"; the wait ends when
        // its single entry has succeeded.
        val once = WorkManager.getInstance(app)
        await("the check asked from the widget") {
            once.getWorkInfosForUniqueWork("schedule-check-once").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        // A finished check leaves a notification record for the location.
        assertTrue(app.alerts.notified(home.id) != null)
        await("the spinner to go") { !Widgets.refreshing.value }
    }

    @Test
    fun `the redraw alarm is armed at the next schedule boundary, and the dials' each minute`() = runBlocking {
        app.repository.add(home)
        app.repository.refreshAll()
        place(51, DialWidgetReceiver::class.java)
        // Taken before the refresh, so the boundary below is the first one ahead of the alarm that
        // refresh arms.
        val now = LocalDateTime.now(KYIV_ZONE)
        Widgets.refresh(app)
        // Off gives the end of the outage and On the next one's start; any other moment has no
        // boundary and fails.
        val boundary = when (val m = momentOf(app.repository.regions.value["kyiv-region"]?.snapshot, home.group, now)) {
            is Moment.Off -> m.until
            is Moment.On -> m.nextStart
            else -> error("no boundary ahead: $m")
        }
        // The tick fires 5 s past the boundary: a boundary at 14:00 gives 14:00:05 Kyiv time.
        assertEquals(boundary.plusSeconds(5).atZone(KYIV_ZONE).toInstant().toEpochMilli(), alarm(WidgetTickReceiver::class.java).triggerAtTime)
        val minute = alarm(DialMinuteReceiver::class.java)
        // The dial's alarm lands 300 ms into a minute, for example 12:34:00.300, and no more than
        // 60.3 s ahead.
        assertEquals(300L, minute.triggerAtTime % 60_000)
        assertTrue(minute.triggerAtTime - System.currentTimeMillis() in 0..60_300)

        // The minute's alarm moves the dials' hands.
        val before = Widgets.minute.value
        // Delivered by hand with the alarm's own intent; the wait passes once the receiver's work
        // moves Widgets.minute on.
        DialMinuteReceiver().onReceive(app, shadowOf(minute.operation).savedIntent)
        await("the dials to redraw") { Widgets.minute.value > before }
    }
}
