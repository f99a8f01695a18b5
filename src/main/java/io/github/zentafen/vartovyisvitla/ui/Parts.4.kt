package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.zentafen.vartovyisvitla.Status
import io.github.zentafen.vartovyisvitla.core.Segment
import io.github.zentafen.vartovyisvitla.data.Emergency

import kotlinx.coroutines.delay

/**
 * «Still in progress»: the spinner and the caption beside it, in the gold
 * accent — shown ONLY while something is running. Otherwise [idle] is shown.
 * A running task shows at once, but the line going away is delayed by 700 ms,
 * so a fast task doesn't make the corner flash.
 */
@Composable
internal fun StatusLine(modifier: Modifier = Modifier, idle: @Composable () -> Unit) {
    val tasks by Status.getTasks().collectAsState()
    // The caption of the most recent running task.
    val running = tasks.values.lastOrNull()
    // The caption stays on screen for a moment after a task finishes.
    var shown by remember { mutableStateOf<String?>(null) }
    // Keyed on the caption: a new value cancels the pending delay, so a task starting within 700
    // ms keeps the line up without a gap. Only a null caption starts the countdown that clears it.
    LaunchedEffect(running) {
        if (running != null) shown = running else { delay(700); shown = null }
    }
    // Copied to a local because a delegated state property cannot be smart-cast to non-null.
    val label = shown
    if (label == null) {
        idle()
    } else Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            Modifier.size(9.dp),
            color = Palette.gold,
            strokeWidth = 1.5.dp,
        )
        // The two leading spaces are the only gap between the spinner and the caption.
        Text(
            "  $label",
            color = Palette.muted,
            fontSize = 10.5.sp,
            lineHeight = 15.sp,
            softWrap = false, // one line
            maxLines = 1,
        )
    }
}

/**
 * Attaches the [KeepScroll] connection to a scrollable content pane, unless
 * there is nothing to scroll.
 */
fun Modifier.keepsScroll(scroll: ScrollState): Modifier =
    // Nothing to scroll → no connection.
    if (scroll.maxValue <= 0) this else nestedScroll(KeepScroll)

/**
 * The when is exhaustive, so a new Segment value will not compile until it is given a colour here.
 */
fun segmentColour(segment: Segment): Color = when (segment) {
    Segment.ON -> Palette.emerald
    Segment.OFF_PASSED -> Palette.redPassed
    Segment.OFF_NOW -> Palette.grey
    Segment.OFF_AHEAD -> Palette.red
}

/** A coloured dot. */
@Composable
fun Dot(colour: Color, modifier: Modifier = Modifier) {
    // Clip comes before background, so the fill is drawn inside the circle rather than as a
    // square.
    Box(modifier.size(11.dp).clip(CircleShape).background(colour))
}

/**
 * A crossed-out bolt — «there's no light», drawn by hand in [tint].
 */
@Composable
fun BoltOff(tint: Color, modifier: Modifier = Modifier) {
    // The draw lambda is kept per tint. Geometry in a 24-unit frame.
    val bolt = remember(tint) {
        { s: DrawScope ->
            val u = s.size.minDimension / 24f
            fun pt(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * u, y * u)
            val p = androidx.compose.ui.graphics.Path().apply {
                // Outline of the bolt in the 24-unit frame. For a 48 px canvas u = 2, so (13, 2)
                // lands at (26, 4).
                moveTo(13f * u, 2f * u); lineTo(5f * u, 13f * u)
                lineTo(11f * u, 13f * u); lineTo(10f * u, 22f * u)
                lineTo(19f * u, 10f * u); lineTo(13f * u, 10f * u)
                close()
            }
            s.drawPath(p, color = tint)
            // Drawn after the fill so the slash lies over the bolt.
            s.drawLine(tint, pt(3f, 4f), pt(21f, 21f),
                strokeWidth = 2.4f * u, cap = StrokeCap.Round)
        }
    }
    Canvas(modifier.size(14.dp)) { bolt(this) }
}

/**
 * Composables with no provider above them get the plain, non-aged look.
 */
val LocalEmergencyLook: ProvidableCompositionLocal<EmergencyLook> =
    compositionLocalOf { EmergencyLook(false) }

/** The look for an emergency: aged when [Emergency.agedTold] is set. */
internal fun lookOf(emergency: Emergency?): EmergencyLook =
    EmergencyLook(emergency?.agedTold == true)
