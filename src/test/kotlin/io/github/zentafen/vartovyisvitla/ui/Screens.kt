package io.github.zentafen.vartovyisvitla.ui

import android.app.Activity
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.Ui
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The app opened as a person opens it, intro already seen, on its settings tab («Інше»).
 * The view-model factory is a static that keeps the Application it was first made with; tests
 * share statics, so it is dropped first, or the model would run on an earlier test's App.
 */
internal fun openSettings(): MainActivity {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    Intro.seen(RuntimeEnvironment.getApplication())
    val activity = start(Robolectric.buildActivity(MainActivity::class.java))
    waitFor("Інше") // after the splash
    Ui.tap("Інше")
    return activity
}

private val opened = mutableListOf<ActivityController<*>>()

/** Starts the activity of [controller], to be closed by [closeScreens]. */
internal fun <A : Activity> start(controller: ActivityController<A>): A = controller.setup().get().also { opened += controller }

/**
 * Closes what the test opened and lets the main thread finish what it queued. A screen left open
 * keeps reading the objects' flows in the next test, and work queued at the end of a test is
 * dropped while Compose's dispatcher still counts it as pending: the next test's screens stall.
 */
internal fun closeScreens() {
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
    Ui.settle()
}

private fun composeRoots(): List<ViewRootForTest> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    fun inside(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { inside(view.getChildAt(it)) }
        else -> emptyList()
    }
    return views.flatMap(::inside)
}

/**
 * Lays every screen out now. Ui.settle runs the frames, but Compose measures changed content only
 * when it draws, which Robolectric does not do: lazy lists stay empty and positions stay zero
 * until this runs.
 */
internal fun layOut() = composeRoots().forEach { it.measureAndLayoutForTest() }

/** A finger's tap on what is described as [description], where the spot counts (the clock dial). */
internal fun touch(description: String) {
    layOut()
    val (root, node) = composeRoots().flatMap { root ->
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).map { root to it }
    }.last { (_, node) -> description in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    val at = node.boundsInRoot.center
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        root.view.dispatchTouchEvent(
            MotionEvent.obtain(time, time, action, at.x, at.y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN },
        )
    }
    Ui.settle()
}

/** Settles and lays out until some text on the screens contains [part]; work off the main thread finishes meanwhile. */
internal fun waitFor(part: String, millis: Long = 15_000) {
    val until = System.currentTimeMillis() + millis
    while (!Ui.shows(part)) {
        check(System.currentTimeMillis() < until) { "\"$part\" never showed; shown: ${Ui.texts()}" }
        Ui.settle(200)
        layOut()
    }
}
