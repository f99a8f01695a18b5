package io.github.zentafen.vartovyisvitla

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Reads and taps the Compose screens of every window (the activity's and its dialogs') through their
 * semantics, as a person would: by the texts and descriptions they show.
 */
object Ui {

    /**
     * Lets the main looper run for [millis], frame by frame, so compositions and animations settle.
     * The time passes for real too: coroutine delays on the main thread wait on the real clock.
     */
    fun settle(millis: Long = 400) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 16).toInt().coerceAtLeast(1)) {
            Thread.sleep(16)
            looper.idleFor(Duration.ofMillis(16))
        }
    }

    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        @Suppress("UNCHECKED_CAST")
        return (views as List<View>).toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every semantics node shown now, the top window last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { composeRoots(it) }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun words(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** All the texts and descriptions on the screens, in order. */
    fun texts(): List<String> = nodes().flatMap(::words)

    /** Whether some text on the screens contains [part]. */
    fun shows(part: String): Boolean = texts().any { it.contains(part) }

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
}
