package io.github.zentafen.vartovyisvitla

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import io.github.zentafen.vartovyisvitla.alerts.Checker
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.ui.Intro
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Opens the app's screens and reads and taps them through their semantics, as a person would: by the
 * texts and descriptions that every window (the activity's and its dialogs') shows. Compose here lays
 * out only when it draws, which Robolectric's looper does not do, so every step lays the windows out.
 */
object Ui {

    /**
     * Lets the main looper run for [millis], frame by frame, laying the windows out every 100 ms. The
     * time passes for real too: coroutine delays on the main thread wait on the real clock.
     */
    fun settle(millis: Long = 400) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 16).toInt().coerceAtLeast(1)) { frame ->
            Thread.sleep(16)
            looper.idleFor(Duration.ofMillis(16))
            if (frame % 6 == 5) layOut()
        }
        layOut()
    }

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

    /** Lays every window out now: lazy lists stay empty and positions stay zero until this runs. */
    fun layOut() = roots().forEach { it.measureAndLayoutForTest() }

    /** Every semantics node shown now, the top window last. */
    fun nodes(): List<SemanticsNode> {
        layOut()
        return roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun words(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** All the texts and descriptions on the screens, in order. */
    fun texts(): List<String> = nodes().flatMap(::words)

    /** Whether some text on the screens contains [part]. */
    fun shows(part: String): Boolean = texts().any { it.contains(part) }

    /** Settles until some text contains [part], and fails, saying what is shown, if none does in [millis]. */
    fun expect(part: String, millis: Long = 3_000) = waitFor(part, millis)

    /** Settles until some text contains [part]; work off the main thread finishes meanwhile. */
    fun waitFor(part: String, millis: Long = 15_000) {
        val until = System.currentTimeMillis() + millis
        while (!shows(part)) {
            check(System.currentTimeMillis() < until) { "\"$part\" never showed; shown: ${texts()}" }
            settle(200)
        }
    }

    /** The last node (the top window's first) whose text or description is [text], or contains it. */
    fun find(text: String, exact: Boolean = true): SemanticsNode? = nodes().lastOrNull { node ->
        words(node).any { if (exact) it == text else it.contains(text) }
    }

    /** Taps the node showing [text] (the one that can be tapped: the node itself or its parent). */
    fun tap(text: String, exact: Boolean = true) {
        var node: SemanticsNode? = find(text, exact) ?: error("nothing shows \"$text\"; shown: ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: error("\"$text\" cannot be tapped")
        action.invoke()
        settle()
    }

    /** Types [value] into the text field that shows [text] (its label, hint or content). */
    fun type(text: String, value: String) {
        val node = nodes().lastOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && words(n).any { it.contains(text) }
        } ?: nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field; shown: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    private val opened = mutableListOf<ActivityController<*>>()

    private val running get() =
        Checker::class.java.getDeclaredField("running").apply { isAccessible = true }.get(Checker) as Mutex

    /**
     * Starts the activity of [controller], to be closed by [close]. Four things outlive a test in this
     * JVM and are let go first: AndroidViewModelFactory keeps the first Application it met (a later
     * test's activity would get a view model over an earlier test's App); FileProvider keeps the
     * folders of the first App it served (a later test's files lie outside them); a check still
     * running when an earlier test ended never finishes, so it keeps Checker's lock; and work queued
     * on the main thread when a test ended is dropped while Compose's dispatcher still counts it as
     * pending, so it would never dispatch again and the screens would stall.
     */
    fun <A : Activity> open(controller: ActivityController<A>): A {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        if (running.isLocked) running.unlock()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        opened += controller
        return controller.setup().get()
    }

    /** Starts MainActivity and waits out the splash (1.2 s on the real clock, which a busy machine stretches). */
    fun start(intent: Intent? = null): MainActivity {
        val activity = open(Robolectric.buildActivity(MainActivity::class.java, intent))
        val until = System.currentTimeMillis() + 15_000
        do settle(300) while (shows("Твій персональний контроль") && System.currentTimeMillis() < until)
        return activity
    }

    /** Lets a check the test started finish. */
    fun finish() {
        for (wait in 1..60) if (running.isLocked) settle(250)
    }

    /** Closes what the test opened, once a check it started has finished. */
    fun close() {
        finish()
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        settle()
    }

    /** The file picker answers the request [activity] made last with [uri]; the request is handed back. */
    fun pick(activity: Activity, uri: Uri): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        return request
    }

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

    /**
     * Runs [block], which opens a popup menu, with vsyncs that wait for the clock. An open popup asks
     * for a frame every frame, and Robolectric's running choreographer hands each one over at once,
     * moving the clock on: the looper never runs dry and idleFor never returns.
     */
    fun withMenu(block: () -> Unit) {
        ShadowChoreographer.setPaused(true)
        try {
            block()
        } finally {
            ShadowChoreographer.setPaused(false)
        }
    }

    /** A finger down and up at the point [at] (in the root's pixels) of the window that holds [node]. */
    fun tapAt(node: SemanticsNode, at: Offset) {
        val view = (node.root as ViewRootForTest).view
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            view.dispatchTouchEvent(event)
            event.recycle()
            settle(50)
        }
        settle()
    }

    /** A finger's tap on what is described as [description], where the spot counts (the clock dial). */
    fun touch(description: String) {
        val node = nodes().last { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        tapAt(node, node.boundsInRoot.center)
    }

    /** Taps the day dial (the first square, most of the screen wide) on its ring at [minute], or its disc when null. */
    fun tapDial(minute: Int?) {
        val width = nodes().first().layoutInfo.width
        val (node, dial) = nodes().firstNotNullOf { node ->
            generateSequence(node.layoutInfo as LayoutInfo?) { it.parentInfo }
                .firstOrNull { it.width == it.height && it.width > width * 0.6 }?.let { node to it.coordinates.boundsInRoot() }
        }
        val radius = dial.width * (0.37f - 0.085f / 2)
        val angle = (minute ?: 0) / 1440.0 * 2 * Math.PI
        val reach = if (minute == null) 0f else radius
        tapAt(node, dial.center + Offset(reach * sin(angle).toFloat(), -reach * cos(angle).toFloat()))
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
