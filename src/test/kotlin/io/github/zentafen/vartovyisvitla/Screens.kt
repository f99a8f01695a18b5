package io.github.zentafen.vartovyisvitla

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.ViewModelProvider
import io.github.zentafen.vartovyisvitla.alerts.Checker
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.ui.Intro
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * What the tests need beside [Ui]: Compose here lays out on draw, which Robolectric's looper does not
 * run, so every step lays the windows out by hand; a picture of the screen; a tap at a point.
 */
internal object Screens {
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        fun inside(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { inside(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.toList().flatMap(::inside)
    }

    /**
     * Starts MainActivity. Two things outlive a test in this JVM and are let go first:
     * AndroidViewModelFactory keeps the first Application it met in a static field (a later test's
     * activity would get a view model over an earlier test's App), and a check still running when an
     * earlier test ended never finishes, so it keeps Checker's lock.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        if (running.isLocked) running.unlock()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private val running get() =
        Checker::class.java.getDeclaredField("running").apply { isAccessible = true }.get(Checker) as Mutex

    /** Lets a check the test started finish, so none is left holding Checker's lock for the next test. */
    fun finish() {
        for (wait in 1..60) if (running.isLocked) settle(250)
    }

    /** Starts MainActivity and waits out the splash. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> = launch(intent).also { settle(1500) }

    /** The system Back. */
    fun back(activity: MainActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** A location stored through the app's repository, with its region's schedule fetched; the intro seen. */
    fun place(name: String, region: String = "kyiv", group: String = "GPV1.1"): Location {
        val app = RuntimeEnvironment.getApplication() as App
        Intro.seen(app)
        val location = Location(name = name, region = region, group = group)
        app.repository.add(location)
        runBlocking { app.repository.refresh(region) }
        return location
    }

    /** Lets [millis] pass as [Ui.settle] does, laying the windows out every 100 ms. */
    fun settle(millis: Long = 400) {
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            roots().forEach { it.measureAndLayoutForTest() }
            Ui.settle(100)
        }
        roots().forEach { it.measureAndLayoutForTest() }
    }

    fun texts(): List<String> { settle(100); return Ui.texts() }

    fun shows(part: String): Boolean { settle(100); return Ui.shows(part) }

    /** Fails, saying what is shown, unless some text contains [part]. */
    fun expect(part: String) = check(shows(part)) { "nothing shows \"$part\"; shown: ${Ui.texts()}" }

    fun tap(text: String, exact: Boolean = true) {
        settle(100)
        Ui.tap(text, exact)
        settle()
    }

    /** The day dial: the first square, most of the screen wide, that holds a text. */
    private fun dial(): Pair<SemanticsNode, LayoutInfo> {
        val width = Ui.nodes().first().layoutInfo.width
        for (node in Ui.nodes()) {
            var info: LayoutInfo? = node.layoutInfo
            while (info != null && !(info.width == info.height && info.width > width * 0.6)) info = info.parentInfo
            if (info != null) return node to info
        }
        error("no dial; shown: ${Ui.texts()}")
    }

    /** Taps the day dial's ring at the [minute] of the day, or its disc when null. */
    fun tapDial(minute: Int?) {
        settle(100)
        val (node, info) = dial()
        val side = info.width.toFloat()
        val centre = info.coordinates.positionInRoot() + Offset(side / 2, side / 2)
        val angle = Math.toRadians(-90.0 + (minute ?: 0) / 4.0)
        val reach = if (minute == null) 0f else side * 0.37f
        tapAt(node, centre + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * reach)
    }

    /** Taps the point [at] (in the root's pixels) of the window that holds [node]. */
    fun tapAt(node: SemanticsNode, at: Offset) {
        val view = (node.root as ViewRootForTest).view
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 60).forEach { (action, time) ->
            val event = MotionEvent.obtain(down, time, action, at.x, at.y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        settle()
    }

    /** The activity's window, drawn. */
    fun draw(activity: Activity): Bitmap {
        settle(100)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Draws the activity's window into target/screens/[name].png. */
    fun picture(activity: Activity, name: String) {
        val bitmap = draw(activity)
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
