package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.Interval
import io.github.zentafen.vartovyisvitla.core.MINUTES_IN_DAY
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.Phase
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dayStretches
import io.github.zentafen.vartovyisvitla.core.intervals
import io.github.zentafen.vartovyisvitla.core.phaseOf
import io.github.zentafen.vartovyisvitla.core.shortDuration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/*
 * The day dial: the day's hours on a ring (green — light, red — outages), the «now» hand,
 * the mismatches with what really happened, and in the middle how long to wait.
 * The ring's middle line lies at 0.37 of the side; the hour labels stand outside it.
 */

/**
 * The day dial of [hours] (null: no schedule yet). [minuteNow] is null for a day other than
 * today: no hand then, and nothing lived. [frozen]: an emergency, the schedule does not hold.
 * [picked] is the tapped outage (an index of the day's outages) or mismatch (the outages'
 * count + an index of [against]), -1 for none; a tap on the ring gives [onPick] the new one.
 * [tomorrow]'s hours let the middle count on past midnight. [half] is the half of the day in
 * front in 12-hour mode (0 or 1), null for the 24-hour ring. [onDetails] makes the disc a button.
 */
@Composable
fun DayDial(
    hours: List<String>?,
    minuteNow: Int?,
    frozen: Boolean,
    picked: Int,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tomorrow: List<String>? = null,
    against: List<Mismatch> = emptyList(),
    chosen: Interval? = null,
    half: Int? = null,
    onDetails: (() -> Unit)? = null,
    ground: Color = Palette.night,
    disc: Color? = Palette.card,
    labels: Boolean = true,
) {
    val look = LocalEmergencyLook.current
    val outages = remember(hours) { hours?.let { intervals(it) } ?: emptyList() }
    val possible = remember(hours) { hours?.let { intervals(it, true) } ?: emptyList() }
    val stretches = remember(hours) { hours?.let { dayStretches(it) } ?: emptyList() }
    val blank = if (hours == null) "Графіка ще немає" else null
    // The ring is a quarter thicker in 12-hour mode, where it holds both halves, one in the other.
    val strokePart = (if (half != null) 1.25f else 1f) * 0.085f
    val hatch by Experiments.hatch.collectAsState()
    val tone by Experiments.hatchTone.collectAsState()
    val step by Experiments.hatchStep.collectAsState()
    val pattern by Experiments.hatchPattern.collectAsState()
    val clear by Experiments.clear.collectAsState()
    val clearLevel by Experiments.clearLevel.collectAsState()
    val lived = DialLived(hatch, hatchColour(tone), step, pattern, clear, clearLevel)
    val pressed = remember { mutableStateOf(false) }
    val press by animateFloatAsState(if (pressed.value) 1f else 0f, label = "press")
    val details = rememberUpdatedState(onDetails)
    val pick = rememberUpdatedState(onPick)
    val current = rememberUpdatedState(picked)
    val pressScope = rememberCoroutineScope()
    val measurer = rememberTextMeasurer()
    val shadow = backdropShadow()
    val major = if (labels) groundText else Color.Transparent
    val minor = if (labels) groundMuted else Color.Transparent
    BoxWithConstraints(modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Canvas(
            Modifier.fillMaxSize().pointerInput(
                strokePart, frozen, blank, half, against, outages,
                block = DayDialPointerHandler(details, strokePart, pressed, frozen, blank, half, against, outages, pressScope, pick, current),
            )
        ) {
            drawDayDial(
                DialPaint(
                    outages, possible, stretches, minuteNow, frozen, picked, chosen,
                    ground, disc, onDetails != null, press, blank, half,
                    against, strokePart, lived, shadow, major, minor, look.colour,
                ),
                measurer,
            )
        }
        if (hours != null) {
            val words = dialWords(
                hours, tomorrow, outages, stretches, against, against.filter { it.kind == MismatchKind.ON_EXTRA },
                picked, minuteNow, frozen, onDetails != null, look.colour, look.word,
            )
            // As on the widget: a 340 dp dial has the full sizes.
            val scale = (maxWidth.value / 340f).coerceIn(0.6f, 1.3f)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (words.above.isNotEmpty()) Text(words.above, color = Palette.muted, fontSize = (13 * scale).sp)
                Text(words.main, color = words.colour, fontSize = (24 * scale).sp, fontWeight = FontWeight.Medium)
                if (words.below.isNotEmpty()) Text(words.below, color = Palette.muted, fontSize = (14 * scale).sp)
            }
        }
    }
}

private val DAY = DateTimeFormatter.ofPattern("d.MM")

/**
 * «Сьогодні» and «Завтра» with their dates; [tomorrow] tells which one is shown. Tomorrow can be
 * picked only once its schedule is out ([hasTomorrow]). With [animate] the gold fades over.
 */
@Composable
fun DaySwitch(
    today: LocalDate,
    tomorrow: Boolean,
    modifier: Modifier = Modifier,
    hasTomorrow: Boolean = true,
    animate: Boolean = false,
    onSwitch: (tomorrow: Boolean) -> Unit,
) {
    Row(
        modifier.clip(RoundedCornerShape(14.dp)).background(Palette.faint).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        for (day in 0..1) {
            val shown = (day == 1) == tomorrow
            val open = day == 0 || hasTomorrow
            val target = if (shown) Palette.gold else Color.Transparent
            val fill = if (animate) animateColorAsState(target, label = "day").value else target
            Text(
                (if (day == 0) "Сьогодні, " else "Завтра, ") + today.plusDays(day.toLong()).format(DAY),
                Modifier
                    .clip(RoundedCornerShape(11.dp))
                    .background(fill)
                    .clickable(enabled = open && !shown) { onSwitch(day == 1) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = when {
                    shown -> Palette.ink
                    open -> Palette.text
                    else -> Palette.muted.copy(alpha = 0.5f)
                },
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * The hatch's colour: [tone] is its lightness, 0 black … 1 white; null is the default, the
 * page's own colour, so the lived part looks worn.
 */
fun hatchColour(tone: Float?): Color =
    if (tone == null) Palette.night.copy(alpha = 0.6f) else Color(tone, tone, tone, 0.6f)

/**
 * The words in the middle of the dial: the picked outage or mismatch, the emergency, or how long
 * the light stays on or off from now; for another day, the day's total. [offs] are the mismatches
 * on the dial ([picked] counts them after [outages]), [ons] those with light despite the schedule.
 * [details]: the disc opens the details.
 */
fun dialWords(
    hours: List<String>,
    tomorrow: List<String>?,
    outages: List<Interval>,
    stretches: List<Pair<Interval, Boolean>>,
    offs: List<Mismatch>,
    ons: List<Mismatch>,
    picked: Int,
    minuteNow: Int?,
    frozen: Boolean,
    details: Boolean,
    frozenColour: Color,
    frozenWord: String,
): DialWords {
    val off = outages.sumOf { it.minutes }
    val total = if (off == 0) "без відключень" else "без світла ${shortDuration(off)}"
    val outage = outages.getOrNull(picked)
    val mismatch = if (picked >= outages.size) offs.getOrNull(picked - outages.size) else null
    val ongoing = (offs + ons).lastOrNull { it.ongoing }
    val now = stretches.firstOrNull { phaseOf(it.first, minuteNow) == Phase.NOW }
    return when {
        mismatch != null -> {
            val extra = mismatch.kind == MismatchKind.OFF_EXTRA
            DialWords(
                "${clock(mismatch.startMin)} – ${clock(mismatch.endMin)}",
                shortDuration(mismatch.minutes),
                if (extra) "без світла поза графіком" else if (mismatch.ongoing) "світло є попри графік" else "світло було попри графік",
                if (extra) offSchedule else againstOutage,
                total,
            )
        }
        outage != null -> DialWords(
            "${clock(outage.startMin)} – ${clock(outage.endMin)}",
            shortDuration(outage.minutes),
            when (phaseOf(outage, minuteNow)) {
                Phase.PASSED -> "світла не було"
                Phase.NOW -> "світла немає"
                Phase.AHEAD -> "без світла"
            },
            Palette.red,
            total,
        )
        frozen -> DialWords("зараз діють", frozenWord, if (details) "відключення ›" else "відключення", frozenColour, total)
        minuteNow == null || now == null -> {
            // Another day: its total, and the possible outages beside it.
            val maybe = intervals(hours, true).sumOf { it.minutes }
            DialWords(
                if (off == 0) "" else "за графіком без світла",
                if (off == 0) "Без відключень" else shortDuration(off),
                if (maybe > 0) "і ще можливі ${shortDuration(maybe)}" else "",
                if (off == 0) Palette.leaf else Palette.red,
                total,
            )
        }
        ongoing != null -> {
            val extra = ongoing.kind == MismatchKind.OFF_EXTRA
            DialWords(
                if (extra) "світла немає поза графіком" else "світло є попри графік",
                shortDuration(minuteNow - ongoing.startMin),
                "з ${clock(ongoing.startMin)}",
                if (extra) offSchedule else againstOutage,
                total,
            )
        }
        else -> {
            // A stretch that runs to midnight goes on into tomorrow's first one of the same kind.
            val next = if (now.first.endMin == MINUTES_IN_DAY) tomorrow?.let { dayStretches(it) }?.firstOrNull()
                ?.takeIf { it.second == now.second }?.first?.endMin ?: 0 else 0
            val until = if (next > 0) "до ${clock(next)} завтра" else "до ${clock(now.first.endMin)}"
            val maybe = intervals(hours, true).firstOrNull { it.startMin > minuteNow && it.startMin < now.first.endMin }
            DialWords(
                if (now.second) "світла не буде ще" else "світло буде ще",
                shortDuration(now.first.endMin - minuteNow + next),
                if (!now.second && maybe != null) "можливе відключення о ${clock(maybe.startMin)}" else until,
                if (now.second) Palette.red else Palette.leaf,
                total,
            )
        }
    }
}

/** Draws the dial of [paint] over the whole scope; [measurer] lays out the hour labels. */
fun DrawScope.drawDayDial(paint: DialPaint, measurer: TextMeasurer) {
    val side = size.minDimension
    val stroke = side * paint.strokePart
    val mid = side * 0.37f
    val twelve = paint.half != null
    val now = paint.minuteNow

    val parts = mutableListOf<DialPart>()
    if (paint.blank != null) {
        parts += DialPart(0, MINUTES_IN_DAY, Triple(Palette.faint, 1f, false))
    } else {
        paint.stretches.forEach { (interval, off) ->
            val colour = if (!off) Palette.emerald else when (phaseOf(interval, now)) {
                Phase.PASSED -> Palette.redPassed
                Phase.NOW -> Palette.grey
                Phase.AHEAD -> Palette.red
            }
            parts += DialPart(interval.startMin, interval.endMin, Triple(colour, 1f, false))
        }
        // Possible outages: a narrow stripe down the middle of the band.
        paint.possible.forEach { parts += DialPart(it.startMin, it.endMin, Triple(Palette.red, 0.4f, false)) }
        // Mismatches lie on the ground, so a past one is paler, as on the hour bars.
        paint.against.forEach {
            val base = if (it.kind == MismatchKind.OFF_EXTRA) offSchedule else againstOutage
            parts += DialPart(it.startMin, it.endMin, Triple(if (it.ongoing) base else base.copy(alpha = 0.55f), 1f, true))
        }
        // An emergency: from now on the schedule does not hold.
        if (paint.frozen) parts += DialPart(now ?: 0, MINUTES_IN_DAY, Triple(paint.frozenColour.copy(alpha = 0.5f), 1f, true))
    }
    parts.forEach { part ->
        val (colour, share, onGround) = part.look
        onRing(part.from, part.to, mid, stroke, twelve) { r, w, start, sweep ->
            if (onGround) arc(paint.ground, r, w * share, start, sweep)
            arc(colour, r, w * share, start, sweep)
        }
    }

    // The lived part of today: see-through, hatched, or both.
    if (now != null && now > 0 && paint.blank == null) {
        onRing(0, now, mid, stroke, twelve) { r, w, start, sweep ->
            if (paint.lived.clear) arc(paint.ground.copy(alpha = paint.lived.clearLevel), r, w, start, sweep)
            if (paint.lived.hatch) hatch(paint.lived, r, w, start, sweep)
        }
    }

    // Hour ticks across the ring, in the ground's colour.
    val tick = 1.dp.toPx()
    for (h in 0 until (if (twelve) 12 else 24)) {
        val a = Math.toRadians(-90.0 + h * (if (twelve) 30.0 else 15.0)).toFloat()
        drawLine(
            paint.ground.copy(alpha = 0.6f),
            center + Offset(cos(a), sin(a)) * (mid - stroke / 2),
            center + Offset(cos(a), sin(a)) * (mid + stroke / 2),
            tick,
        )
    }

    // In 12-hour mode the half behind is veiled.
    if (paint.half != null) {
        val behind = 1 - paint.half
        onRing(behind * 720, behind * 720 + 720, mid, stroke, true) { r, w, start, sweep ->
            arc(paint.ground.copy(alpha = 0.55f), r, w, start, sweep)
        }
    }

    // The picked outage or mismatch: wider, with an edge on both sides.
    val picked = paint.outages.getOrNull(paint.picked)
        ?: paint.against.getOrNull(paint.picked - paint.outages.size)?.let { Interval(it.startMin, it.endMin) }
    if (picked != null) {
        val edge = 1.5.dp.toPx()
        onRing(picked.startMin, picked.endMin, mid, stroke, twelve) { r, w, start, sweep ->
            arc(paint.hourMajor.takeIf { it.alpha > 0f } ?: Palette.text, r + w * 0.65f, edge, start, sweep)
            arc(paint.hourMajor.takeIf { it.alpha > 0f } ?: Palette.text, r - w * 0.65f, edge, start, sweep)
        }
    }

    // The disc; it gives a little under the finger when it is a button.
    val discRadius = (mid - stroke / 2 - 6.dp.toPx()) * (1f - 0.04f * paint.press)
    paint.disc?.let { drawCircle(it, discRadius) }
    if (paint.frozen) drawCircle(paint.frozenColour.copy(alpha = 0.16f), discRadius)
    if (paint.button) drawCircle(Palette.outline, discRadius, style = Stroke(1.dp.toPx()))

    // The chosen interval: a gold line along the ring's inner edge.
    paint.chosen?.let { chosen ->
        onRing(chosen.startMin, chosen.endMin, mid, stroke, twelve) { r, w, start, sweep ->
            drawArc(
                Palette.gold, start, sweep, false,
                topLeft = center - Offset(r - w / 2 - 3.dp.toPx(), r - w / 2 - 3.dp.toPx()),
                size = Size((r - w / 2 - 3.dp.toPx()) * 2, (r - w / 2 - 3.dp.toPx()) * 2),
                style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }

    // The «now» hand across the ring, gold on a ground-coloured halo.
    if (now != null && paint.blank == null) {
        val a = Math.toRadians(-90.0 + if (twelve) (now % 720) / 2.0 else now / 4.0).toFloat()
        val dir = Offset(cos(a), sin(a))
        val from = center + dir * (mid - stroke / 2 - 4.dp.toPx())
        val to = center + dir * (mid + stroke / 2 + 4.dp.toPx())
        drawLine(paint.ground, from, to, 5.dp.toPx(), StrokeCap.Round)
        drawLine(Palette.gold, from, to, 3.dp.toPx(), StrokeCap.Round)
        drawCircle(Palette.gold, 3.5.dp.toPx(), to)
    }

    // Hour labels outside the ring: every second hour on 24 hours, every hour of the half in front
    // on 12; the quarters of the face are stronger.
    val reach = mid + stroke / 2 + 13.dp.toPx()
    val hours = if (paint.half == null) (0 until 24 step 2).toList() else (0 until 12).map { it + 12 * paint.half }
    for (h in hours) {
        val strong = if (paint.half == null) h % 6 == 0 else h % 3 == 0
        val laid = measurer.measure(
            "$h",
            TextStyle(
                color = if (strong) paint.hourMajor else paint.hourMinor,
                fontSize = 12.sp,
                fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
                shadow = paint.hourShadow,
            ),
        )
        val a = Math.toRadians(-90.0 + if (twelve) (h % 12) * 30.0 else h * 15.0).toFloat()
        drawText(
            laid,
            topLeft = center + Offset(cos(a), sin(a)) * reach - Offset(laid.size.width / 2f, laid.size.height / 2f),
        )
    }

    if (!paint.blank.isNullOrEmpty()) {
        val laid = measurer.measure(paint.blank, TextStyle(color = Palette.muted, fontSize = 14.sp))
        drawText(laid, topLeft = center - Offset(laid.size.width / 2f, laid.size.height / 2f))
    }
}

/**
 * Where the minutes [from, to) lie on the ring: for each band the radius of its middle line, its
 * width and the start and sweep angles. In 12-hour mode the first half is the outer band and the
 * second the inner one, as the taps read them.
 */
private fun onRing(
    from: Int, to: Int, mid: Float, stroke: Float, twelve: Boolean,
    draw: (radius: Float, width: Float, start: Float, sweep: Float) -> Unit,
) {
    if (!twelve) {
        if (to > from) draw(mid, stroke, -90f + from / 4f, (to - from) / 4f)
        return
    }
    for (band in 0..1) {
        val a = max(from, band * 720)
        val b = min(to, band * 720 + 720)
        if (b > a) draw(if (band == 0) mid + stroke / 4 else mid - stroke / 4, stroke / 2, -90f + (a - band * 720) / 2f, (b - a) / 2f)
    }
}

private fun DrawScope.arc(colour: Color, radius: Float, width: Float, start: Float, sweep: Float) =
    drawArc(
        colour, start, sweep, false,
        topLeft = center - Offset(radius, radius),
        size = Size(radius * 2, radius * 2),
        style = Stroke(width),
    )

/** The lived part's hatch over one band's sector, in the pattern, colour and step of [lived]. */
private fun DrawScope.hatch(lived: DialLived, radius: Float, width: Float, start: Float, sweep: Float) {
    val colour = lived.hatchColour
    val step = lived.hatchStep.dp.toPx()
    val line = max(1f, step * 0.2f)
    val outer = radius + width / 2
    val inner = radius - width / 2
    val sector = Path().apply {
        arcTo(Rect(center, outer), start, sweep, true)
        arcTo(Rect(center, inner), start + sweep, -sweep, false)
        close()
    }
    val box = Rect(center, outer)

    // Parallel lines at [degrees] over the whole box, [step] apart.
    fun lines(degrees: Double) {
        val a = Math.toRadians(degrees)
        val along = Offset(cos(a).toFloat(), sin(a).toFloat())
        val across = Offset(-along.y, along.x)
        var k = -outer
        while (k <= outer) {
            val p = center + across * k
            drawLine(colour, p - along * outer, p + along * outer, line)
            k += step
        }
    }

    // Small figures on a grid [gap] apart, every second row shifted by half.
    fun figures(gap: Float, figure: (Offset) -> Unit) {
        var y = box.top
        var row = 0
        while (y <= box.bottom + gap) {
            var x = box.left + if (row % 2 == 0) 0f else gap / 2
            while (x <= box.right + gap) {
                figure(Offset(x, y)); x += gap
            }
            y += gap; row++
        }
    }

    // Spokes across the band, [gap] apart along its middle line.
    fun spokes(gap: Float) {
        var d = 0f
        while (d <= sweep * Math.PI.toFloat() / 180f * radius) {
            val a = Math.toRadians(start.toDouble()) + d / radius
            val dir = Offset(cos(a).toFloat(), sin(a).toFloat())
            drawLine(colour, center + dir * inner, center + dir * outer, line)
            d += gap
        }
    }

    val s = step * 0.8f
    clipPath(sector) {
        when (lived.hatchPattern) {
            HatchPattern.LINES -> lines(45.0)
            HatchPattern.CROSS -> { lines(45.0); lines(135.0) }
            HatchPattern.DOTS -> figures(step) { drawCircle(colour, step * 0.2f, it) }
            HatchPattern.TICKS -> spokes(step)
            HatchPattern.PUMPKINS -> figures(step * 2.4f) {
                drawOval(colour, it - Offset(s, s * 0.8f), Size(s * 2, s * 1.6f))
                drawLine(colour, it - Offset(0f, s * 0.7f), it - Offset(-s * 0.2f, s * 1.2f), line)
            }
            HatchPattern.SKULLS -> figures(step * 2.4f) {
                drawCircle(colour, s * 0.8f, it - Offset(0f, s * 0.2f), style = Stroke(line))
                drawCircle(colour, s * 0.2f, it + Offset(-s * 0.35f, -s * 0.25f))
                drawCircle(colour, s * 0.2f, it + Offset(s * 0.35f, -s * 0.25f))
                drawLine(colour, it + Offset(-s * 0.4f, s * 0.8f), it + Offset(s * 0.4f, s * 0.8f), line)
            }
            HatchPattern.WEB -> {
                spokes(step * 1.5f)
                var r = inner
                while (r <= outer) { drawCircle(colour, r, style = Stroke(line)); r += step }
            }
            HatchPattern.SNOWFLAKES -> figures(step * 2.4f) { p ->
                for (k in 0..2) {
                    val a = Math.toRadians(90.0 + k * 60.0)
                    val d = Offset(cos(a).toFloat(), sin(a).toFloat()) * s
                    drawLine(colour, p - d, p + d, line)
                }
            }
            HatchPattern.GARLAND -> {
                drawCircle(colour, radius, style = Stroke(line))
                var d = 0f
                var k = 0
                while (d <= sweep * Math.PI.toFloat() / 180f * radius) {
                    val a = Math.toRadians(start.toDouble()) + d / radius
                    val r = radius + if (k % 2 == 0) width * 0.18f else -width * 0.18f
                    drawCircle(colour, s * 0.5f, center + Offset(cos(a).toFloat(), sin(a).toFloat()) * r)
                    d += step * 2; k++
                }
            }
            HatchPattern.BAUBLES -> figures(step * 2.4f) {
                drawCircle(colour, s * 0.6f, it)
                drawLine(colour, it - Offset(s * 0.2f, s * 0.75f), it - Offset(-s * 0.2f, s * 0.75f), line * 1.5f)
            }
            HatchPattern.ICE -> { lines(60.0); lines(120.0) }
        }
    }
}

/** A stretch on the face: where to where, and how it is drawn there. */
private class DialPart(
  val from: Int,
  val to: Int,
  val look: Triple<Color, Float, Boolean>,
)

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
                    val minutes = if (half == null) (ang / 360 * MINUTES_IN_DAY).toInt()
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
