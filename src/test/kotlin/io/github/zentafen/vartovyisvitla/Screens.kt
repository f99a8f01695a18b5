package io.github.zentafen.vartovyisvitla

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import java.io.File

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

    fun tap(text: String, exact: Boolean = true) {
        settle(100)
        Ui.tap(text, exact)
        settle()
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

    /** Draws the activity's window into target/screens/[name].png and gives the picture. */
    fun picture(activity: Activity, name: String): Bitmap {
        settle(100)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
