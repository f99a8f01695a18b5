package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.Interval
import io.github.zentafen.vartovyisvitla.core.Mismatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.atan2
import kotlin.math.hypot

private class DayDialPointerHandler(
    private val details: State<(() -> Unit)?>,
    private val strokePart: Float,
    private val pressed: MutableState<Boolean>,
    private val frozen: Boolean,
    private val blank: String?,
    private val half: Int?,
    private val against: List<Mismatch>,
    private val outages: List<Interval>,
    private val pressScope: CoroutineScope,
    private val pick: State<(Int) -> Unit>,
    private val currentPicked: State<Int>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = { p ->
                if (details.value != null && inDisc(strokePart, p)) {
                    pressed.value = true
                    // tryAwaitRelease also returns on cancel, so pressed is always cleared.
                    tryAwaitRelease()
                    pressed.value = false
                }
            },
            onTap = { p ->
                val dx = p.x - size.width / 2f
                val dy = p.y - size.height / 2f
                val dist = hypot(dx, dy)
                val outer = size.width * 0.37f
                val inner = outer - size.width * strokePart
                if (dist < inner) {
                    details.value?.also {
                        Journal.debug("Dial", "the disc tapped: details")
                        // details runs 140 ms later on pressScope instead of inside the tap
                        // callback.
                        pressScope.launch {
                            delay(140L)
                            it()
                        }
                    }
                } else if (!frozen && blank == null && dist <= outer + size.width * strokePart && dist >= inner) {
                    // Screen y points down, so +90 puts zero at twelve o'clock, growing clockwise;
                    // a tap straight left gives 270°, which is 1080 minutes.
                    var ang = Math.toDegrees(atan2(dy, dx).toDouble()) + 90
                    ang = (ang + 360) % 360
                    // With half set, each band spans 12 hours; taps inside outer radius add 720
                    // minutes.
                    val minutes = if (half == null) (ang / 360 * 1440).toInt()
                    else (ang / 360 * 720).toInt() + if (dist < outer) 720 else 0

                    // Mismatches take priority over outages; -1 means nothing picked.
                    var targetIndex = against.indexOfFirst {
                        // Half-open ranges: a minute equal to endMin belongs to the next interval.
                        minutes >= it.startMin && minutes < it.endMin
                    }
                        .takeIf { it >= 0 }
                        ?.plus(outages.size)
                        ?: outages.indexOfFirst { minutes >= it.startMin && minutes < it.endMin }
                    val current = currentPicked.value
                    // Mismatch indices are offset past outages; tapping the picked one again
                    // clears it to -1.
                    pick.value(if (targetIndex != current) targetIndex else -1)
                }
            },
        )
    }

    private fun PointerInputScope.inDisc(
        strokePart: Float,
        p: Offset,
    ): Boolean {
        val dist = hypot(
            p.x - size.width / 2f,
            p.y - size.height / 2f,
        )
        // Same radius as inner in onTap, so press feedback and disc taps cover one area.
        return dist < size.width * (0.37f - strokePart)
    }
}
