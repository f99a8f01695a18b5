package io.github.zentafen.vartovyisvitla.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.Ui
import io.github.zentafen.vartovyisvitla.alerts.Channel
import io.github.zentafen.vartovyisvitla.alerts.Notifier
import io.github.zentafen.vartovyisvitla.data.Location
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * A location's screen (job 6) from MainActivity, over the stand-in's Kyiv schedule for queue 1.1:
 * today 00:00–03:00, 08:00–11:00, 16:00–19:30; tomorrow 02:30–07:00, 13:00–17:30, 23:00–24:00.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LocationScreenTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private val home = Location(name = "Дім", region = "kyiv", group = "GPV1.1")

    @Before
    fun setUp() {
        freshViewModels()
        Intro.seen(app)
        app.repository.add(home)
        runBlocking { app.repository.refresh("kyiv") }
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java).putExtra("location", home.id)): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        afterSplash()
        return activity
    }

    @Test
    fun `a location shows its outages, and a pick on the list or on the dial tells of it`() {
        val activity = start()
        assertTrue(Ui.texts().containsAll(listOf("00:00 – 03:00", "08:00 – 11:00", "16:00 – 19:30")))
        assertTrue(Ui.shows("Торкнись відключення на колі або в списку"))

        Ui.tap("08:00 – 11:00")
        assertTrue(Ui.texts().any { it.startsWith("08:00 – 11:00 (3 год) · ") })

        // 17:00 on the ring, then the disc in the middle.
        tapDial(activity, 17 * 60)
        assertTrue(Ui.texts().any { it.startsWith("16:00 – 19:30 (3 год 30 хв) · ") })
        tapDial(activity, null)
        Ui.settle(400)
        assertTrue(Ui.shows("Позначки"))
        assertTrue(Ui.texts().containsAll(listOf("  16:00 – 19:30", "  Світла немає", "  19:30 – 24:00", "  Світло є")))
        Ui.tap("Закрити")
        assertFalse(Ui.shows("Позначки"))
    }

    @Test
    fun `a notice about tomorrow opens the location on tomorrow`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.show(app, Channel.TOMORROW, home, "Графік на завтра", "Завтра\n🔴 02:30 – 07:00")
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        start(shadowOf(notice.contentIntent).savedIntent)

        assertTrue(Ui.texts().containsAll(listOf("02:30 – 07:00", "13:00 – 17:30", "23:00 – 24:00")))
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
        assertEquals(listOf(home.id), app.repository.locations.value.map { it.id })

        Ui.tap("Видалити локацію")
        Ui.tap("Видалити")
        assertTrue(app.repository.locations.value.isEmpty())
        assertFalse(Ui.shows("Видалити локацію"))
    }

    @Test
    fun `its links open the settings pages they name and its events, and its district is chosen from a menu`() {
        val activity = start()
        for ((link, page) in listOf(
            "Сповіщення цієї локації" to "Сповіщення", "Джерела новин" to "Джерела", "Контакти ДТЕК і служб" to "Контакти",
        )) {
            Ui.tap(link)
            assertTrue(page, Ui.texts().contains(page) && !Ui.shows("Видалити локацію"))
            activity.onBackPressedDispatcher.onBackPressed()
            Ui.settle()
            assertTrue(Ui.shows("Видалити локацію"))
        }
        Ui.tap("Події та зведення")
        assertTrue(Ui.texts().containsAll(listOf("🏠 Дім", "Докладно")))
        activity.onBackPressedDispatcher.onBackPressed()
        Ui.settle()

        withMenu {
            Ui.tap("Район")
            Ui.tap("Дарницький")
        }
        assertEquals("Дарницький", app.repository.locations.value.single().district)
        assertTrue(Ui.shows("Дарницький  ▾"))
    }

    /** Taps the day dial at [minute] on its ring, or in its disc when null. */
    private fun tapDial(activity: Activity, minute: Int?) {
        layOut(activity)
        // The dial's words sit in the middle of its square.
        val dial = Ui.nodes().asSequence().mapNotNull { node ->
            generateSequence(node.layoutInfo as LayoutInfo?) { it.parentInfo }
                .firstOrNull { it.width == it.height && it.width > 300 }
        }.first().coordinates.boundsInWindow()
        val radius = dial.width * (0.37f - 0.085f / 2)
        val point = if (minute == null) dial.center else dial.center + Offset(
            radius * sin(minute / 1440.0 * 2 * Math.PI).toFloat(),
            -radius * cos(minute / 1440.0 * 2 * Math.PI).toFloat(),
        )
        tapAt(activity, point)
    }
}

/**
 * Runs [block], which opens a popup menu, with vsyncs that wait for the clock. An open popup asks
 * for a frame every frame, and Robolectric's running choreographer hands each one over at once,
 * moving the clock on: the looper never runs dry and idleFor never returns.
 */
internal fun withMenu(block: () -> Unit) {
    ShadowChoreographer.setPaused(true)
    try {
        block()
    } finally {
        ShadowChoreographer.setPaused(false)
    }
}

/** Lets the splash go: it waits 1.2 s on the real clock, which a busy machine may stretch. */
internal fun afterSplash() {
    Ui.settle(1500)
    repeat(40) { if (Ui.shows("Твій персональний контроль")) Ui.settle(100) }
}

/** Lays the window's Compose roots out: a screen changed since is laid out only when drawn. */
internal fun layOut(activity: Activity) {
    fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
}

/** A finger down and up at [point] of the activity's window. */
internal fun tapAt(activity: Activity, point: Offset) {
    val root = activity.window.decorView
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, point.x, point.y, 0)
        root.dispatchTouchEvent(event)
        event.recycle()
        Ui.settle(50)
    }
    Ui.settle()
}

/**
 * The view models of a test's activity get that test's App: lifecycle's AndroidViewModelFactory keeps
 * the first Application it is given in a static field, which outlives Robolectric's fresh App per test.
 */
internal fun freshViewModels() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
