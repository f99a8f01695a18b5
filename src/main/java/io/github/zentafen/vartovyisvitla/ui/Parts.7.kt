package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.Phase
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dayStretches
import io.github.zentafen.vartovyisvitla.core.halfHours
import io.github.zentafen.vartovyisvitla.core.marksHour
import io.github.zentafen.vartovyisvitla.core.phaseOf
import io.github.zentafen.vartovyisvitla.core.shortDuration

val LocalEmergencyLook = compositionLocalOf { EmergencyLook(Color(0xFFEA8517), Palette.muted, Palette.surface) }
@Composable
fun HourBars(
    hours: List<String>, minuteNow: Int?, faded: Boolean = false,
    height: Dp = 54.dp, interactive: Boolean = true, idle: String = "",
    against: List<Mismatch> = emptyList(),
) {
    val em = LocalEmergencyLook.current
    val off = em.colour
    val stretches = remember(hours) { dayStretches(hours) }
    val half = remember(hours) { halfHours(hours) }
    // Keying on hours resets the selection to -1 whenever the day's data changes, so a stale index
    // never points into a new list.
    val selected = remember(hours) { mutableIntStateOf(-1) }       // -1 нічого, -2 «зараз», ≥1000 невідповідність (індекс + 1000), інакше — проміжок
    val shape = RoundedCornerShape(3.dp)
    // Here getOrNull yields null for -1 and -2, so only plain stretch indices produce a selection.
    val sel = stretches.getOrNull(selected.intValue)
    // Mismatch indices are stored offset by 1000, so index 2 is kept as 1002.
    val mismatch = if (selected.intValue >= 1000) against.getOrNull(selected.intValue - 1000) else null
    val nowSt = stretches.firstOrNull { phaseOf(it.first, minuteNow) == Phase.NOW }
    // Підпис над стовпчиками: вибраний стовпчик, «зараз» або підказка.
    if (interactive && (stretches.size > 1 || minuteNow != null) && !faded)
        Box(Modifier.fillMaxWidth().padding(top = 8.dp).height(28.dp).clip(RoundedCornerShape(8.dp))
                .background(when {
                    selected.intValue == -2   -> Palette.gold.copy(alpha = Palette.wash)
                    mismatch != null          -> (if (hourBarsAgainstOff(mismatch)) offSchedule else againstOutage).copy(alpha = Palette.wash)
                    sel == null               -> Color.Transparent
                    sel.second && phaseOf(sel.first, minuteNow) != Phase.AHEAD
                                              -> Palette.grey.copy(alpha = .35f)
                    sel.second                -> Palette.red.copy(alpha = Palette.wash)
                    else                      -> Palette.emerald.copy(alpha = Palette.wash)
                }), contentAlignment = Alignment.Center) {
            // An ongoing mismatch outranks the schedule in the "now" caption, and the latest
            // ongoing one is shown.
            if (selected.intValue == -2 && minuteNow != null && against.any { it.ongoing }) {
                val a = against.last { it.ongoing }
                Text("Зараз ${clock(minuteNow)} · ${if (hourBarsAgainstOff(a)) "світла немає поза графіком" else "світло є попри графік"} (з ${clock(a.startMin)})", fontSize = 13.sp)
            } else if (selected.intValue == -2 && minuteNow != null && nowSt != null)
                // The remaining time runs to the end of the current stretch, e.g. end 720 at
                // minute 615 gives 105 minutes.
                Text("Зараз ${clock(minuteNow)} · ${if (nowSt.second) "світла не буде ще " else "світло буде ще "}${shortDuration(nowSt.first.endMin - minuteNow)}", fontSize = 13.sp)
            else if (mismatch != null)
                Text("${clock(mismatch.startMin)} – ${clock(mismatch.endMin)} · ${if (hourBarsAgainstOff(mismatch)) "без світла поза графіком " else if (mismatch.ongoing) "світло є попри графік " else "світло було попри графік "}${shortDuration(mismatch.minutes)}", fontSize = 13.sp)
            else if (sel != null)
                Text("${clock(sel.first.startMin)} – ${clock(sel.first.endMin)} · ${if (sel.second) "без світла " else "світло є "}${shortDuration(sel.first.minutes)}", fontSize = 13.sp)
            else if (idle.isNotEmpty() && !faded)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Dot(Color(0xFFF39C3D)); Text("  $idle", color = Palette.muted, fontSize = 13.sp)
                }
            else if (stretches.size > 1 && !faded)
                Text("Торкнись червоного, жовтого або сірого стовпчика", color = groundMuted, fontSize = 12.sp,
                        modifier = Modifier.groundPad())
            else if (minuteNow != null && !faded)
                Text("Торкнись жовтого стовпчика", color = groundMuted, fontSize = 12.sp, modifier = Modifier.groundPad())
        }
    Row(Modifier.fillMaxWidth().padding(top = if (interactive) 6.dp else 0.dp).height(height),
            horizontalArrangement = Arrangement.spacedBy(if (interactive) 3.dp else 2.dp),
            verticalAlignment = Alignment.Bottom) {
        for (h in 0 until 24) {
            // Two half-hour flags per hour, so half must hold at least 48 entries, and overlap is
            // 0, 1 or 2.
            val overlap = (if (half[h * 2]) 1 else 0) + (if (half[h * 2 + 1]) 1 else 0)
            // Minute 615 falls in hour 10.
            val isNow = minuteNow != null && minuteNow / 60 == h
            val mi = against.indexOfFirst { marksHour(it, h) }
            val against0 = against.getOrNull(mi)
            // -2 = «зараз»; 1000 + індекс = невідповідність; інакше індекс проміжку без світла або -1
            val seg = if (isNow) -2 else if (mi >= 0) mi + 1000
                else stretches.indexOfFirst { it.second && it.first.startMin < (h + 1) * 60 && it.first.endMin > h * 60 }
            // Excluding -1 stops every untappable bar from looking selected while nothing is
            // selected.
            val isSel = seg != -1 && seg == selected.intValue
            // When faded, the current hour and all later ones are dimmed.
            val past = faded && minuteNow != null && h >= minuteNow / 60
            val target = when {
                past -> 0.5f
                isSel -> 1f
                against0 != null && !isNow ->
                    if (hourBarsAgainstOff(against0)) 0.82f else 0.6f
                overlap == 2 -> 0.82f
                overlap == 1 -> 0.6f
                else -> 0.32f
            }
            // «зараз» вищий на 0.18, якщо не вибраний і не згаслий
            val h_ = animateFloatAsState(if (isNow && !isSel && !past) target + 0.18f else target, label = "bar")
            // Strict bounds mean an outage ending at minute 600 does not colour hour 10.
            val nowSeg = stretches.firstOrNull { it.second && it.first.startMin < (h + 1) * 60 && it.first.endMin > h * 60 }?.first
            val sSt = when {
                past -> off
                isNow -> Palette.gold
                against0 != null -> {
                    val base = if (hourBarsAgainstOff(against0)) offSchedule else againstOutage
                    if (against0.ongoing) base else base.copy(alpha = .55f)
                }
                // Hours that ended by now are paled, e.g. at minute 600 hours 0 to 9.
                nowSeg == null -> if (minuteNow != null && (h + 1) * 60 <= minuteNow) Palette.emerald.copy(alpha = .4f) else Palette.emerald
                phaseOf(nowSeg, minuteNow) == Phase.PASSED -> Palette.redPassed
                phaseOf(nowSeg, minuteNow) == Phase.NOW -> Palette.grey
                else -> Palette.red
            }
            // Equal weights give 24 same-width columns; the selected bar is widened only, not made
            // taller.
            Box(Modifier.weight(1f).fillMaxHeight(h_.value)
                    .scale(if (isSel) 1.2f else 1f, 1f).clip(shape).background(sSt)
                    .border(if (isSel) 1.5.dp else 0.dp, if (isSel) Palette.text else Color.Transparent, shape)
                    .then(if (seg != -1 && !faded && interactive)
                        Modifier.clickable { selected.intValue = if (selected.intValue == seg) -1 else seg } else Modifier))
        }
    }
}
