/*
 * Provides the small Compose pieces of the outage-schedule screens: day bars and hour bars, status
 * pills and badges, group and rename dialogs, empty-state art, freshness warnings and a few
 * modifiers. Schedule data comes in as lists of hour strings, snapshots and mismatches, which core
 * helpers turn into segments, stretches and half-hour flags before drawing. Colour for emergencies
 * flows through the LocalEmergencyLook composition local, which HourBars and EmergencyPill read.
 * FreshnessLine wraps its message in StatusLine, so a running task from Status replaces it until
 * 700 ms after the task list empties. HourBars and MiniTimeline share the BAR_ height fractions,
 * so the two views show the same hour at the same relative height.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.github.zentafen.vartovyisvitla.Status
import io.github.zentafen.vartovyisvitla.core.MINUTES_IN_DAY
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.Phase
import io.github.zentafen.vartovyisvitla.core.Segment
import io.github.zentafen.vartovyisvitla.core.Snapshot
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.daySegments
import io.github.zentafen.vartovyisvitla.core.dayStretches
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.halfHours
import io.github.zentafen.vartovyisvitla.core.isDaylight
import io.github.zentafen.vartovyisvitla.core.marksHour
import io.github.zentafen.vartovyisvitla.core.phaseOf
import io.github.zentafen.vartovyisvitla.core.regionSite
import io.github.zentafen.vartovyisvitla.core.shortDuration
import io.github.zentafen.vartovyisvitla.core.sortedGroups
import io.github.zentafen.vartovyisvitla.data.Emergency
import io.github.zentafen.vartovyisvitla.data.RegionData
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlin.math.max
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay

// Іконка-квадрат для картки.
@Composable
fun IconBox(icon: String, size: Dp = 40.dp) {
    // The emoji glyph is sized at half the box side, so a 40 dp box gets a 20 sp icon and the
    // glyph scales with any other size passed in.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(11.dp))
            .background(Palette.iconBox),
        contentAlignment = Alignment.Center,
    ) { Text(icon, fontSize = (size.value * 0.5f).sp) }
}

// Маленький золотий «?»-кружок. Тап викликає onClick.
// padding навколо кружка збільшує зону тапу.
@Composable
fun HelpMark(label: String, size: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The clip comes before clickable, so the ripple is round. The 6 dp padding comes after
    // clickable, so it widens the tap target without growing the drawn ring.
    Box(
        modifier
            .clip(CircleShape) // обрізаємо ОРЕОЛ тапу по кругу
            .clickable(onClickLabel = label, onClick = onClick)
            .padding(6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier.size(size).border(1.6.dp, Palette.gold, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Font size and line height are both 62% of the ring, so the glyph has no extra line
            // spacing to push it off-centre. For example, a 16 dp ring gives a 9.92 sp question
            // mark.
            Text(
                "?",
                color = Palette.gold,
                fontSize = (size.value * 0.62f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (size.value * 0.62f).sp,
            )
        }
    }
}

/**
 * Draws one day as a strip of equal-width cells, one per segment from daySegments, coloured by
 * segmentColour, with thin separators and an optional gold marker at the current minute. When
 * faded is set, the whole strip is drawn at 35% alpha.
 */
@Composable
fun DayBar(
    hours: List<String>,
    minuteNow: Int?,
    modifier: Modifier = Modifier,
    height: Dp = 12.dp,
    faded: Boolean = false,
) {
    val segs = daySegments(hours, minuteNow)
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(5.dp))
            .alpha(if (faded) 0.35f else 1f)
    ) {
        // Every segment gets the same width regardless of its duration. The segment list from
        // daySegments therefore decides the time resolution of the strip.
        val cellW = size.width / segs.size
        segs.forEachIndexed { i, seg ->
            drawRect(
                color = segmentColour(seg),
                topLeft = Offset(i * cellW, 0f),
                size = Size(cellW, size.height),
            )
        }
        // cell separators
        val line = 1.dp.toPx()
        // Separators start at index 1, so the outer edges get none. Separators at even indices are
        // drawn darker (0.55 alpha) than those at odd ones (0.28), which makes every second
        // boundary stand out. Each one is centred on its boundary by shifting it left by half its
        // width.
        for (i in 1 until segs.size) {
            drawRect(
                color = Palette.text.copy(alpha = if (i % 2 == 0) 0.55f else 0.28f),
                topLeft = Offset(i * cellW - line / 2, 0f),
                size = Size(line, size.height),
            )
        }
        // "now" marker with a small halo
        if (minuteNow != null) {
            // The marker is 5 dp wide. Its position is minuteNow as a fraction of MINUTES_IN_DAY
            // across the width, and coerceIn keeps it wholly inside the strip. At minute 0 its
            // centre sits at w/2 rather than at 0, so it is not half clipped.
            val w = 5.dp.toPx()
            val x = (size.width * minuteNow / MINUTES_IN_DAY).coerceIn(w / 2, size.width - w / 2)
            val lx = x - w / 2
            // The night-coloured rectangle is one separator width wider on each side and is drawn
            // first. The gold marker then covers its middle, leaving a dark edge that sets the
            // marker apart from the cell colours.
            drawRect(
                color = Palette.night, topLeft = Offset(lx - line, 0f),
                size = Size(w + 2 * line, size.height),
            )
            drawRect(
                color = Palette.gold, topLeft = Offset(lx, 0f),
                size = Size(w, size.height),
            )
        }
    }
}

// ── Freshness / source warning ─────────────────────────────────────────
@Composable
fun SourceWarning(regionId: String, data: RegionData?, modifier: Modifier = Modifier) {
    // The age is zero when there is no data or no collectedAt, so a missing snapshot never counts
    // as stale here.
    val minutes = data?.snapshot?.collectedAt?.let { Duration.between(it, Instant.now()).toMinutes().toInt() } ?: 0
    val err = !data?.error.isNullOrEmpty()

    // A failed update takes precedence over staleness. Staleness starts at a full hour: 59 minutes
    // shows nothing, while 60 minutes shows the age through shortDuration. With neither condition,
    // the early return leaves nothing on screen.
    val text: String = when {
        err -> "Не вдалося оновити, основне джерело недоступне."
        minutes >= 60 -> "Джерело не оновлювалось ${shortDuration(minutes)} — графік може бути застарілим."
        else -> return
    }

    val site = regionSite(regionId)
    val uri = LocalUriHandler.current

    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = Palette.gold, fontSize = 12.sp, textAlign = TextAlign.Center)
        // The link shows only when regionSite returns a non-empty address. The prefix is removed
        // from the displayed text only; the full address is what gets opened.
        if (site.isNotEmpty()) {
            Text(
                "Перевір самостійно: ${site.removePrefix("https://www.")}",
                modifier = Modifier
                    .clickable { uri.openUri(site) }
                    .padding(vertical = 4.dp),
                color = Palette.leaf, fontSize = 12.sp,
                textDecoration = TextDecoration.Underline,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// ── Status line with region site link ───────────────────────────────────────
@Composable
fun FreshnessLine(regionId: String, data: RegionData?, fresh: String, modifier: Modifier = Modifier) {
    // Uses the same age and error rules as SourceWarning but with shorter wording that fits a
    // single status line. The message stays empty when data is fresh and no error occurred.
    val age = data?.snapshot?.collectedAt?.let { Duration.between(it, Instant.now()).toMinutes().toInt() } ?: 0
    val site = regionSite(regionId)
    val message = when {
        data?.error?.isNotEmpty() == true -> "Не вдалося оновити дані"
        age >= 60 -> "Графік може бути застарілим"
        else -> ""
    }
    val handler = LocalUriHandler.current
    // StatusLine shows this content only as its idle slot, so while a background task runs, its
    // spinner and caption replace both the fresh caption and the warning.
    StatusLine(modifier) {
        if (message.isEmpty()) {
            Text(
                fresh,
                modifier = modifier.fillMaxWidth(),
                color = groundMuted,
                fontSize = 10.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                softWrap = false,
                maxLines = 1,
            )
        } else {
            // The link suffix and the click handler are both gated on the site being known.
            // Without a site, the warning is plain text that does nothing when tapped.
            val linkSuffix = if (site.isNotEmpty()) "  ·  перевір на сайті ДТЕК ↗" else ""
            Text(
                message + linkSuffix,
                modifier = modifier.fillMaxWidth().clickable(enabled = site.isNotEmpty()) { handler.openUri(site) },
                color = Palette.gold,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws a thin gold thumb on the right edge on top of the content. The padding is added after the
 * draw modifier, so the drawing area includes a 10 dp strip beside the content where the thumb
 * sits.
 */
fun Modifier.scrollbar(state: ScrollState): Modifier = this.drawWithContent {
    drawContent()
    val max = state.maxValue
    // A maxValue of zero means there is nothing to scroll. ScrollState reports Int.MAX_VALUE
    // before its first layout, so no thumb is drawn until the real range is known.
    if (max <= 0 || max == Int.MAX_VALUE) return@drawWithContent
    // The thumb is 20 dp tall, capped at the pane height, and travels over the rest of the height
    // in proportion to the scroll. For example, with a 400 px pane, a 50 px thumb and a value of
    // 250 out of 500, the thumb's top is at 175 px.
    val barHeight = 20.dp.toPx().coerceAtMost(size.height)
    val barOffset = (size.height - barHeight) * state.value / max
    val barWidth = 3.dp.toPx()
    drawRoundRect(color = Palette.gold.copy(alpha = 0.8f), topLeft = Offset(size.width - barWidth, barOffset), size = Size(barWidth, barHeight), cornerRadius = CornerRadius(barWidth / 2))
}.padding(end = 10.dp)

/** Rounded, tinted background for status pills. The tint is solid without a
 *  backdrop and thinned to 40% alpha when a backdrop is chosen. */
@Composable
fun Modifier.statusGlass(): Modifier {
    // Collecting the backdrop choice means every pill recomposes when the user picks a different
    // backdrop.
    val choice by Backdrops.choice.collectAsState()
    val baseTint = if (choice == BackdropChoice.NONE) Palette.card else Palette.card.copy(alpha = 0.40f)
    return this
        .clip(RoundedCornerShape(4.dp))
        .background(baseTint)
        .padding(horizontal = 0.dp, vertical = 2.dp)
}

/**
 * «Still in progress»: the spinner and the caption beside it, in the gold
 * accent — shown ONLY while something is running. Otherwise [idle] is shown.
 * A running task shows at once, but the line going away is delayed by 700 ms,
 * so a fast task doesn't make the corner flash.
 */
@Composable
internal fun StatusLine(modifier: Modifier = Modifier, idle: @Composable () -> Unit) {
    // Tasks are read from a flow of a map. The caption shown is the last value in the map's
    // iteration order.
    val tasks by Status.getTasks().collectAsState()
    // The caption of the most recent running task.
    val running = tasks.values.lastOrNull()
    // The caption stays on screen for a moment after a task finishes.
    var shown by remember { mutableStateOf<String?>(null) }
    // The effect restarts whenever the running caption changes. A new caption replaces the old one
    // at once. When nothing is running, the 700 ms delay runs first; if another task starts within
    // that time, the effect is cancelled and the new caption shows without the line ever falling
    // back to idle.
    LaunchedEffect(running) {
        if (running != null) shown = running else { delay(700); shown = null }
    }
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
 * The when covers all four Segment values: passed outages are tinted differently from upcoming
 * ones, and the outage in progress is grey.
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
    // The clip comes before background, so the fill is round. Size and clip are chained after the
    // caller's modifier, so an outer size from the caller takes precedence over the 11 dp default.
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
            // Geometry uses a 24-unit square scaled by the smaller canvas side, so the bolt stays
            // square in a non-square canvas. The bolt is a filled six-point polygon, and the
            // strike-through runs from (3,4) to (21,21) in those units with a rounded cap.
            fun pt(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * u, y * u)
            val p = androidx.compose.ui.graphics.Path().apply {
                moveTo(13f * u, 2f * u); lineTo(5f * u, 13f * u)
                lineTo(11f * u, 13f * u); lineTo(10f * u, 22f * u)
                lineTo(19f * u, 10f * u); lineTo(13f * u, 10f * u)
                close()
            }
            s.drawPath(p, color = tint)
            s.drawLine(tint, pt(3f, 4f), pt(21f, 21f),
                strokeWidth = 2.4f * u, cap = StrokeCap.Round)
        }
    }
    // The caller's modifier comes first in the chain, so a size passed in, such as the 13 dp from
    // StatusPill, takes precedence over the 14 dp default.
    Canvas(modifier.size(14.dp)) { bolt(this) }
}

/**
 * Without a provider higher in the tree, readers get the look built with false, the same look
 * lookOf gives for a null emergency or one without agedTold.
 */
val LocalEmergencyLook: ProvidableCompositionLocal<EmergencyLook> =
    compositionLocalOf { EmergencyLook(false) }

/** The look for an emergency: aged when [Emergency.agedTold] is set. */
internal fun lookOf(emergency: Emergency?): EmergencyLook =
    EmergencyLook(emergency?.agedTold == true)

/**
 * Reusable UI pieces.
 */

/** A small warning-triangle glyph drawn in [tint]. */
@Composable
fun WarningMark(tint: Color, modifier: Modifier = Modifier) {
    // Uses the same 24-unit frame as BoltOff. The triangle is stroked, not filled, with round
    // joins, and the exclamation mark is a stem from 10 to 15 units plus a dot at 18 units.
    Canvas(modifier.size(14.dp)) {
        val s = size.minDimension / 24f
        val tri = Path().apply {           // triangle with round joins
            moveTo(12f * s, 3f * s)
            lineTo(22f * s, 21f * s)
            lineTo(2f * s, 21f * s)
            close()
        }
        drawPath(tri, tint, style = Stroke(width = 2.2f * s, join = StrokeJoin.Round))
        drawLine(tint, Offset(12f * s, 10f * s), Offset(12f * s, 15f * s),
            strokeWidth = 2.2f * s, cap = StrokeCap.Round)
        drawCircle(tint, 1.3f * s, Offset(12f * s, 18f * s))
    }
}

/** Compact emergency badge. */
@Composable
fun EmergencyPill(modifier: Modifier = Modifier) {
    // Both the tinted background at 16% alpha and the glyph and text colour come from the current
    // emergency look, so this badge follows whatever look is provided above it.
    Row(modifier
        .clip(RoundedCornerShape(10.dp))
        .background(LocalEmergencyLook.current.colour.copy(alpha = 0.16f))
        .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        WarningMark(LocalEmergencyLook.current.colour, Modifier.size(13.dp))
        Text(" " + LocalEmergencyLook.current.short,
            color = LocalEmergencyLook.current.colour, fontSize = 12.sp)
    }
}

/** Group picker over the groups available for this region. */
@Composable
fun QueueDialog(data: RegionData?, current: String, onChoose: (String) -> Unit, onClose: () -> Unit) {
    // Group names are preferred when the snapshot has a non-empty name map. Otherwise the groups
    // are gathered from every day's schedule keys with duplicates removed. With no snapshot, the
    // list is empty and the dialog shows its not-loaded message.
    val snap = data?.snapshot
    // Named groups first; otherwise every group that appears in any day's schedule.
    val groups = sortedGroups(snap?.groupNames?.keys?.takeIf { it.isNotEmpty() }
        ?: snap?.days?.values?.flatMap { it.keys }?.distinct().orEmpty())
    Dialog(onDismissRequest = onClose) { queueDialog(groups, current, onChoose, onClose) }
}

@Composable
private fun queueDialog(
    queues: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The clip comes before background and border, so the card's fill and outline share the same
    // 18 dp rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Palette.card)
            .border(1.dp, Palette.outline, RoundedCornerShape(18.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Обери чергу", fontSize = 18.sp)
        // An empty list still renders the FlowRow below it, which then has no chips. The message
        // is the only visible content apart from the title and the close button.
        if (queues.isEmpty()) {
            Text(
                "Черги цього регіону ще не завантажено",
                color = Palette.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The chip area is capped at 420 dp and scrolls vertically, so regions with many groups
        // keep the dialog within the window.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .padding(top = 12.dp)
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The active chip is gold with ink text and other chips use the raised card colour.
            // Tapping a chip calls onSelect only; closing the dialog afterwards is left to the
            // caller.
            queues.forEach { queue ->
                val active = queue == selected
                Text(
                    groupNumber(queue),
                    color = if (active) Palette.ink else Palette.text,
                    textAlign = TextAlign.Center,
                    fontSize = 16.sp,
                    style = LocalTextStyle.current.copy(shadow = null),
                    modifier = Modifier
                        .width(58.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (active) Palette.gold else Palette.cardRaised
                        )
                        .clickable { onSelect(queue) }
                        .padding(vertical = 9.dp),
                )
            }
        }
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) {
            Text("Закрити", color = Palette.gold)
        }
    }
}

@Composable
fun RenameDialog(
    name: String,
    onRename: (String) -> Unit,
    onClose: () -> Unit,
) {
    // rememberSaveable keeps the edited text across recreation. Because it is not keyed on name, a
    // new name passed in later does not reset text the user is already editing.
    var value by rememberSaveable { mutableStateOf(name) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Перейменувати") },
        text = {
            OutlinedTextField(
                value = value,
                // Names are capped at 16 characters
                onValueChange = { value = it.take(16) },
                label = { Text("Назва локації") },
                singleLine = true,
                supportingText = { Text("${value.length} / 16") },
            )
        },
        confirmButton = {
            TextButton(onClick = { onRename(value.trim()) }, enabled = value.isNotBlank()) {
                // The saved value is trimmed, and the button is disabled while the text is blank.
                // The counter above counts untrimmed characters, so trailing spaces still count
                // toward the 16-character cap.
                Text("Зберегти", color = Palette.gold)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text("Скасувати")
            }
        },
        containerColor = Palette.card,
    )
}

/**
 * Draws the day as 24 tappable bars whose height shows how much of each hour is off, with a
 * caption strip above them that describes the tapped bar. The selection lives in an int that
 * encodes four kinds of pick: -1 for nothing, -2 for the current hour, 1000 plus an index for a
 * mismatch, and any other value for a stretch index. Changing hours discards the selection because
 * the state is keyed on it.
 */
@Composable
fun HourBars(
    hours: List<String>, minuteNow: Int?, faded: Boolean = false,
    height: Dp = 54.dp, interactive: Boolean = true, idle: String = "",
    against: List<Mismatch> = emptyList(),
) {
    val em = LocalEmergencyLook.current
    val off = em.colour
    // Stretches pair a time range with a flag that is true for an outage. Half-hour flags mark
    // each half hour that is off. Both are recomputed only when the hours list changes.
    val stretches = remember(hours) { dayStretches(hours) }
    val half = remember(hours) { halfHours(hours) }
    val selected = remember(hours) { mutableIntStateOf(-1) }       // -1 нічого, -2 «зараз», ≥1000 невідповідність (індекс + 1000), інакше — проміжок
    val shape = RoundedCornerShape(3.dp)
    // Only a plain stretch index gives a stretch here: -1, -2 and values from 1000 upward fall
    // outside the list and give null through getOrNull. Mismatch indices are recovered by
    // subtracting 1000.
    val sel = stretches.getOrNull(selected.intValue)
    val mismatch = if (selected.intValue >= 1000) against.getOrNull(selected.intValue - 1000) else null
    val nowSt = stretches.firstOrNull { phaseOf(it.first, minuteNow) == Phase.NOW }
    // Підпис над стовпчиками: вибраний стовпчик, «зараз» або підказка.
    if (interactive && (stretches.size > 1 || minuteNow != null) && !faded)
        // The caption strip is shown only for interactive, unfaded bars when there is more than
        // one stretch or a known current minute. A single all-day stretch with no clock has
        // nothing to choose between.
        Box(Modifier.fillMaxWidth().padding(top = 8.dp).height(28.dp).clip(RoundedCornerShape(8.dp))
                .background(when {
                    // The strip's tint follows the selection: gold for now, the mismatch colour,
                    // grey for an outage that has started or passed, red for an upcoming outage,
                    // and green for a powered stretch.
                    selected.intValue == -2   -> Palette.gold.copy(alpha = Palette.wash)
                    mismatch != null          -> (if (hourBarsAgainstOff(mismatch)) offSchedule else againstOutage).copy(alpha = Palette.wash)
                    sel == null               -> Color.Transparent
                    sel.second && phaseOf(sel.first, minuteNow) != Phase.AHEAD
                                              -> Palette.grey.copy(alpha = .35f)
                    sel.second                -> Palette.red.copy(alpha = Palette.wash)
                    else                      -> Palette.emerald.copy(alpha = Palette.wash)
                }), contentAlignment = Alignment.Center) {
            // For the current hour, an ongoing mismatch takes precedence over the schedule. The
            // last ongoing mismatch in the list is described, with its start time.
            if (selected.intValue == -2 && minuteNow != null && against.any { it.ongoing }) {
                val a = against.last { it.ongoing }
                Text("Зараз ${clock(minuteNow)} · ${if (hourBarsAgainstOff(a)) "світла немає поза графіком" else "світло є попри графік"} (з ${clock(a.startMin)})", fontSize = 13.sp)
            } else if (selected.intValue == -2 && minuteNow != null && nowSt != null)
                // Remaining time is the current stretch's end minus now. For example, a stretch
                // ending at 840 viewed at minute 780 reads as shortDuration(60) left, phrased as
                // no power or power depending on the stretch flag.
                Text("Зараз ${clock(minuteNow)} · ${if (nowSt.second) "світла не буде ще " else "світло буде ще "}${shortDuration(nowSt.first.endMin - minuteNow)}", fontSize = 13.sp)
            else if (mismatch != null)
                // A mismatch of kind OFF_EXTRA is described as an outage outside the schedule. Any
                // other kind is described as power despite the schedule, in present or past tense
                // depending on whether it is ongoing.
                Text("${clock(mismatch.startMin)} – ${clock(mismatch.endMin)} · ${if (hourBarsAgainstOff(mismatch)) "без світла поза графіком " else if (mismatch.ongoing) "світло є попри графік " else "світло було попри графік "}${shortDuration(mismatch.minutes)}", fontSize = 13.sp)
            else if (sel != null)
                Text("${clock(sel.first.startMin)} – ${clock(sel.first.endMin)} · ${if (sel.second) "без світла " else "світло є "}${shortDuration(sel.first.minutes)}", fontSize = 13.sp)
            else if (idle.isNotEmpty() && !faded)
                // With nothing selected, a non-empty idle caption from the caller takes precedence
                // over the tap hints, shown beside an orange dot.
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
        // Each hour reads two half-hour flags, so overlap counts how many of its halves are off: 2
        // gives BAR_OUTAGE, 1 gives BAR_HALF and 0 gives BAR_POWER.
        for (h in 0 until 24) {
            val overlap = (if (half[h * 2]) 1 else 0) + (if (half[h * 2 + 1]) 1 else 0)
            val isNow = minuteNow != null && minuteNow / 60 == h
            val mi = against.indexOfFirst { marksHour(it, h) }
            val hourMismatch = against.getOrNull(mi)
            // -2 = «зараз»; 1000 + індекс = невідповідність; інакше індекс проміжку без світла або -1
            val seg = if (isNow) -2 else if (mi >= 0) mi + 1000
                else stretches.indexOfFirst { it.second && it.first.startMin < (h + 1) * 60 && it.first.endMin > h * 60 }
            // All bars that share a tap target light up together. For example, an outage from 840
            // to 1080 minutes covers hours 14 to 17, so tapping any of those four bars selects and
            // enlarges all four.
            val isSel = seg != -1 && seg == selected.intValue
            // In faded mode with a known minute, the current hour and every hour after it are
            // drawn at half height in the emergency look's colour. Earlier hours keep their normal
            // height and colour.
            val past = faded && minuteNow != null && h >= minuteNow / 60
            // The height is chosen in priority order: faded hours, then the selection at full
            // height, then a mismatch (except on the current hour), then the half-hour overlap.
            val target = when {
                past -> 0.5f
                isSel -> 1f
                hourMismatch != null && !isNow ->
                    if (hourBarsAgainstOff(hourMismatch)) BAR_OUTAGE else BAR_HALF
                overlap == 2 -> BAR_OUTAGE
                overlap == 1 -> BAR_HALF
                else -> BAR_POWER
            }
            // «зараз» вищий на 0.18, якщо не вибраний і не згаслий
            val barHeight = animateFloatAsState(if (isNow && !isSel && !past) target + BAR_NOW_LIFT else target, label = "bar")
            // Only outage stretches are searched here, so nowSeg is null for hours with power all
            // through.
            val nowSeg = stretches.firstOrNull { it.second && it.first.startMin < (h + 1) * 60 && it.first.endMin > h * 60 }?.first
            val barColour = when {
                past -> off
                isNow -> Palette.gold
                hourMismatch != null -> {
                    val base = if (hourBarsAgainstOff(hourMismatch)) offSchedule else againstOutage
                    if (hourMismatch.ongoing) base else base.copy(alpha = .55f)
                }
                // A powered hour that has fully ended is dimmed to 40%. For example, at minute
                // 600, hour 9 ends at 600 and is dimmed, while hour 10 is not.
                nowSeg == null -> if (minuteNow != null && (h + 1) * 60 <= minuteNow) Palette.emerald.copy(alpha = .4f) else Palette.emerald
                // An outage hour is coloured by the phase of its stretch: passed, in progress
                // (grey) or ahead (red). These colours match segmentColour in DayBar.
                phaseOf(nowSeg, minuteNow) == Phase.PASSED -> Palette.redPassed
                phaseOf(nowSeg, minuteNow) == Phase.NOW -> Palette.grey
                else -> Palette.red
            }
            // A selected bar is widened by 20% horizontally only and gets a text-coloured border.
            // The click handler is attached only to bars with a tap target in an interactive,
            // unfaded view, and a second tap on the same target clears the selection.
            Box(Modifier.weight(1f).fillMaxHeight(barHeight.value)
                    .scale(if (isSel) 1.2f else 1f, 1f).clip(shape).background(barColour)
                    .border(if (isSel) 1.5.dp else 0.dp, if (isSel) Palette.text else Color.Transparent, shape)
                    .then(if (seg != -1 && !faded && interactive)
                        Modifier.clickable { selected.intValue = if (selected.intValue == seg) -1 else seg } else Modifier))
        }
    }
}

// Currently selected hour of the hour bars; -1 = collapsed.
private fun expandedHour(expanded: MutableIntState): Int = expanded.intValue
private fun setExpandedHour(expanded: MutableIntState, hour: Int) { expanded.intValue = hour }

/**
 * Only OFF_EXTRA counts as an outage beyond the schedule. Every other mismatch kind is coloured
 * and worded as power present despite a scheduled outage.
 */
private fun hourBarsAgainstOff(it: Mismatch): Boolean = it.kind == MismatchKind.OFF_EXTRA

// Tapping the already selected hour collapses it; any other hour gets selected.
private fun toggleExpandedHour(i: Int, expanded: MutableIntState) {
    setExpandedHour(expanded, if (i == expandedHour(expanded)) -1 else i)
}

@Composable
fun EmptyState(onAdd: () -> Unit, modifier: Modifier = Modifier) {
    // The content is centred vertically and horizontally within whatever height the caller gives
    // it, with 24 dp side margins.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyArt(Modifier.size(240.dp, 130.dp))
        Spacer(Modifier.height(18.dp))
        Text(
            "Ще немає жодної локації",
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Text(
            "Обери регіон і свою чергу — і графік відключень завжди буде під рукою.",
            modifier = Modifier.padding(top = 6.dp),
            color = Palette.muted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // The add button uses tinted and onTinted together, so its text stays readable on both
        // palettes: ink over the translucent gold fill on the light palette, and gold over no fill
        // on the dark one.
        Text(
            "\uFF0B Додати локацію",
            modifier = Modifier
                .tinted(Palette.gold, RoundedCornerShape(12.dp))
                .clickable(onClick = onAdd)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            color = onTinted(Palette.gold),
            fontSize = 15.sp,
        )
    }
}

@Composable
fun NoSchedule(
    snapshot: Snapshot?,
    day: LocalDate,
    regionId: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // noScheduleWords picks the title and hint from the snapshot state. compact shrinks the art,
    // shortens the hint wording and changes the spacing before both are handed to NoScheduleHint.
    val (title, hint) = noScheduleWords(snapshot, day, compact)
    val site = regionSite(regionId)
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyArt(
            Modifier
                .fillMaxWidth(if (compact) 0.6f else 0.75f)
                .height(if (compact) 100.dp else 140.dp)
        )
        NoScheduleHint(
            hint,
            regionId,
            Modifier.padding(top = if (compact) 20.dp else 12.dp),
            compact,
            title,
        )
    }
}

/**
 * What to show when there's no scheduled outage for a day: an optional title,
 * the reason, and a link to the region's site when one is known.
 *
 * [compact] uses smaller type and tighter spacing for inline copies.
 */
@Composable
fun NoScheduleHint(
    hint: String,
    regionId: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    title: String? = null,
) {
    val site = regionSite(regionId)
    val uriHandler = LocalUriHandler.current
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The padded block appears only when there is a title or a hint, so a null title with an
        // empty hint leaves just the optional site link.
        if (title != null || hint.isNotEmpty()) {
            // A centered title line plus a centered hint sentence on one ground pad.
            Column(
                modifier = Modifier.padding(horizontal = 12.dp).groundPad(side = 8.dp, top = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                title?.let {
                    Text(it, color = groundText, fontSize = if (compact) 16.sp else 18.sp, textAlign = TextAlign.Center)
                }
                if (hint.isNotEmpty()) {
                    // The hint gets top padding only when a title sits above it, so a lone hint is
                    // not pushed down.
                    Text(hint, modifier = Modifier.padding(start = 4.dp, top = if (title != null) (if (compact) 4.dp else 6.dp) else 0.dp, end = 4.dp), color = groundMuted,
                        fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = if (compact) 16.sp else 18.sp)
                }
            }
        }
        // The link appears only when the region has a known site. It is clipped before clickable,
        // so its ripple follows the 6 dp rounded corners.
        if (site.isNotEmpty()) {
            Text(
                "Графік на сайті ДТЕК  ↗",
                modifier = Modifier
                    .padding(top = if (compact) 6.dp else 10.dp)
                    .groundPad(side = 2.dp, top = 0.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { uriHandler.openUri(site) }
                    .padding(4.dp),
                color = Palette.blue,
                fontSize = 13.sp,
            )
        }
    }
}

/** The headline + sub-line for "no scheduled outages" on a given day: nothing
 *  loaded yet, no schedule published for the day yet, or a published day with
 *  no outages for this queue. */
fun noScheduleWords(snapshot: Snapshot?, day: LocalDate, compact: Boolean): Pair<String, String> = when {
    // The cases are checked in order. No snapshot means nothing has loaded yet. A snapshot without
    // an entry for the day means the day is not yet published, with today named as "today" and any
    // other day named as "this day". Otherwise the day exists but has no outage for this queue,
    // and the hint is empty.
    snapshot == null -> "Графік ще не завантажено" to
        "Застосунок завантажить його, щойно буде зв'язок."
    snapshot.days[day] == null -> "Графік на " + (if (day == snapshot.today) "сьогодні" else "цей день") + " ще не опубліковано" to
        ("ДТЕК зазвичай публікує графік увечері напередодні або зранку. " +
            if (compact) "Застосунок повідомить, щойно він з'явиться." else "Застосунок перевіряє сам і повідомить, щойно він з'явиться.")
    else -> ("Для цієї черги графіка на цей день немає" to "")
}

@Composable
fun EmptyArt(modifier: Modifier = Modifier) {
    // isDaylight picks between a sun and a moon with stars. The mountain and pole colours depend
    // only on the palette, so the rest of the scene is the same in both cases.
    val day = isDaylight()
    val mtn = Color(if (Palette.isLight) 0xFF9C957E else 0xFFE8E2C6)
    val mtnMid = Palette.emerald.copy(alpha = if (Palette.isLight) 0.45f else 0.35f)
    val mtnFront = Palette.emerald.copy(alpha = if (Palette.isLight) 0.85f else 0.70f)
    val poleCol  = Palette.muted
    val gold = Palette.gold
    Canvas(modifier) {
        // All coordinates are fractions of the canvas width and height, so the scene stretches to
        // whatever size the caller gives.
        val w = size.width; val h = size.height
        // pole bases
        val poles = listOf(
            Offset(w * 0.10f, h * 0.80f), Offset(w * 0.26f, h * 0.68f),
            Offset(w * 0.76f, h * 0.86f), Offset(w * 0.92f, h * 0.87f),
        )
        // Each pole is 34% of the height tall, measured up from its base. Each wire hangs from 2%
        // below one pole top to 2% below the next and sags 8% of the height below the lower of the
        // two tops.
        val top = h * 0.34f
        val sagAmt = h * 0.08f
        // wires between pole tops
        poles.zipWithNext().forEach { (a, b) ->
            val pa = Offset(a.x, a.y - top + h * 0.02f)
            val pb = Offset(b.x, b.y - top + h * 0.02f)
            val path = Path().apply {
                moveTo(pa.x, pa.y)
                quadraticTo((pa.x + pb.x) / 2, max(pa.y, pb.y) + sagAmt, pb.x, pb.y)
            }
            drawPath(path, poleCol, style = Stroke(width = h * 0.008f))
        }
        // daylight: solid sun disc with halo
        val moonC = Offset(w * 0.5f, h * 0.42f)
        // The sun is three concentric circles: 16% and 22% alpha halos around a solid disc of 22%
        // of the height.
        if (day) {
            drawCircle(gold.copy(alpha = 0.16f), h * 0.40f, moonC)
            drawCircle(gold.copy(alpha = 0.22f), h * 0.31f, moonC)
            drawCircle(gold, h * 0.22f, moonC)
        } else {
        // dark sky: crescent moon + a few stars, FIXED relative positions
        val stars = listOf(0.12f to 0.14f, 0.20f to 0.34f, 0.31f to 0.10f, 0.38f to 0.28f,
            0.64f to 0.12f, 0.70f to 0.30f, 0.80f to 0.08f, 0.86f to 0.24f,
            0.93f to 0.40f, 0.06f to 0.46f, 0.47f to 0.06f, 0.58f to 0.04f)
        stars.forEach { (fx, fy) ->
            val col = mtn.copy(alpha = 0.75f)
            // Star sizes come from the star's x fraction: when its whole-percent value is
            // divisible by 3, the star gets the larger radius.
            val sr = (if (((fx * 100).toInt()) % 3 == 0) h * 0.014f else h * 0.009f)
            drawCircle(col, sr, Offset(w * fx, h * fy))
        }
        drawCircle(mtn.copy(alpha = 0.10f), top, moonC)
        // The crescent is the full moon disc minus a slightly smaller disc shifted right and up,
        // computed with a path difference.
        val moon = Path().apply { addOval(Rect(moonC, h * 0.22f)) }
        val cut = Path().apply { addOval(Rect(Offset(moonC.x + h * 0.10f, moonC.y - h * 0.06f), h * 0.19f)) }
        val crescent = Path().apply { op(moon, cut, PathOperation.Difference) }
        drawPath(crescent, mtn)
        }
        // back mountains
        val back = Path().apply {
            moveTo(0f, h * 0.86f); quadraticTo(w * 0.30f, h * 0.44f, w * 0.62f, h * 0.74f)
            quadraticTo(w * 0.82f, h * 0.9f, w, h * 0.80f); lineTo(w, h); lineTo(0f, h); close()
        }
        drawPath(back, mtnMid)
        // poles with two crossbars each
        poles.forEach { p ->
            drawLine(poleCol, p, Offset(p.x, p.y - top), h * 0.013f, StrokeCap.Round)
            // Each pole gets two crossbars, at 2% and 10% of the height below its top, each 7% of
            // the width across.
            listOf(0.02f, 0.10f).forEach { s ->
                drawLine(poleCol,
                    Offset(p.x - w * 0.035f, p.y - top + h * s),
                    Offset(p.x + w * 0.035f, p.y - top + h * s), h * 0.013f, StrokeCap.Round)
            }
        }
        // foreground mountains
        val front = Path().apply {
            moveTo(0f, h * 0.92f); quadraticTo(w * 0.22f, h * 0.78f, w * 0.48f, h * 0.90f)
            quadraticTo(w * 0.74f, h * 1.0f, w, h * 0.86f); lineTo(w, h); lineTo(0f, h); close()
        }
        drawPath(front, mtnFront)
    }
}

private const val BAR_HALF: Float = 0.6F

private const val BAR_NOW_LIFT: Float = 0.18F

private const val BAR_OUTAGE: Float = 0.82F

private const val BAR_POWER: Float = 0.32F

private const val BAR_UNKNOWN: Float = 0.5F

public const val EMERGENCY_CAPS: String = "ЕКСТРЕНІ ВІДКЛЮЧЕННЯ"

public const val EMERGENCY_HINT: String = "Графік зараз не діє"

private const val PICKED_AGAINST: Int = 1000

private const val PICKED_NOW: Int = -2

public const val STALE_MINUTES: Int = 60

// Consumes whatever scroll and fling is left over, so it never reaches outer scrollables.
private val KeepScroll = object : NestedScrollConnection {
  // Returning all of the available scroll, and below all of the available fling velocity, leaves
  // nothing for ancestor scroll containers, so reaching the end of this pane never scrolls the
  // page around it.
  override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
      available

  override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = available
}

@Composable
public fun Panel(
  modifier: Modifier = Modifier,
  outline: Color = Palette.outline,
  fill: Color = Palette.card,
  content: @Composable ColumnScope.() -> Unit,
) {
  val corner = 18.dp
  // Clip is applied before background, so the fill follows the same rounded shape that the border
  // outlines.
  Column(modifier.fillMaxWidth().clip(RoundedCornerShape(corner)).background(fill)
      .border(1.dp, outline, RoundedCornerShape(corner))
      .padding(horizontal = 14.dp, vertical = 12.dp), content = content)
}

@Composable
public fun StatusPill(
  isOff: Boolean,
  modifier: Modifier = Modifier,
  against: Mismatch? = null,
) {
  // The colour is chosen in priority order: an OFF_EXTRA mismatch, then any other mismatch, then
  // the scheduled state.
  val offExtra: Boolean = against?.kind == MismatchKind.OFF_EXTRA
  val colour: Color = when {
      offExtra -> offSchedule
      against != null -> againstOutage
      isOff -> Palette.red
      else -> Palette.leaf
  }
  Row(modifier.clip(RoundedCornerShape(10.dp)).background(colour.copy(alpha =
      Palette.pill)).padding(horizontal = 8.dp, vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically) {
    // && binds tighter than ||, so the crossed bolt shows for an OFF_EXTRA mismatch or for a
    // scheduled outage with no mismatch. Power despite the schedule gets the plain bolt even when
    // isOff is true.
    if (offExtra || against == null && isOff) {
      BoltOff(colour, modifier = Modifier.size(13.dp))
    } else {
      Text("⚡", fontSize = 12.sp)
    }
    val text: String = when {
        offExtra -> " Поза графіком"
        against != null -> " Попри графік"
        isOff -> " Світла немає"
        else -> " Світло є"
    }
    Text(text, color = colour, fontSize = 12.sp)
  }
}

/**
 * On the light palette the shape is filled at 35% alpha. On the dark palette it has no fill and
 * relies only on the border at Palette.frame alpha.
 */
public fun Modifier.tinted(colour: Color, shape: RoundedCornerShape): Modifier =
    clip(shape)
        .background(if (Palette.isLight) colour.copy(alpha = 0.35F) else Color.Transparent)
        .border(1.dp, colour.copy(alpha = Palette.frame), shape)

/**
 * Pairs with tinted: ink contrasts with the translucent fill on light backgrounds, while on dark
 * ones the unfilled chip takes the colour itself.
 */
public fun onTinted(colour: Color): Color = if (Palette.isLight) Palette.ink else colour

/** Колір відключення поза графіком: світла немає, хоча за графіком воно мало бути. */
val offSchedule = Color(0xFFEA8517)

/** Колір світла попри графік: світло є, хоча за графіком відключення. */
val againstOutage: Color get() = againstOutage(Palette.isLight)

/** The same tone for a given palette: darker on the light one, where it lies on white. */
fun againstOutage(light: Boolean): Color = if (light) Color(0xFF8E5BD0) else Color(0xFFB48CF2)

/** A small chip: a day, a house number. Selected is tinted gold. */
@Composable
fun DayChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A selected chip is tinted gold. An unselected chip has only an outline and muted text. Both
    // are clipped to the same 12 dp shape, so the ripple matches the chip either way.
    val shape = RoundedCornerShape(12.dp)
    Text(
        label,
        modifier = modifier
            .then(if (selected) Modifier.tinted(Palette.gold, shape) else Modifier.clip(shape).border(1.dp, Palette.outline, shape))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (selected) onTinted(Palette.gold) else Palette.muted,
        fontSize = 13.sp,
    )
}

/** A legend sample: a short bar in [colour], shaped like the hour bars. */
@Composable
fun Swatch(colour: Color, modifier: Modifier = Modifier) {
    Box(modifier.size(10.dp, 14.dp).clip(RoundedCornerShape(3.dp)).background(colour))
}

/**
 * The day's 24 hours as small bars, for a small card; [icon] names the place for screen
 * readers. Taller bars are hours with more of them off, as in [HourBars].
 */
@Composable
fun MiniTimeline(hours: List<String>, icon: String, modifier: Modifier = Modifier) {
    // Half-hour flags are cached per hours list, the same source HourBars uses for its bar
    // heights.
    val half = remember(hours) { halfHours(hours) }
    Canvas(modifier.fillMaxWidth().height(18.dp).semantics { contentDescription = "$icon: графік на добу" }) {
        val gap = 1.5.dp.toPx()
        // Twenty-four bars share the width with 23 gaps between them. For example, 240 px with 3
        // px gaps gives bars (240 − 69) / 24 = 7.125 px wide.
        val w = (size.width - gap * 23) / 24
        for (h in 0 until 24) {
            // getOrElse treats missing half-hour flags as powered, so a shorter list draws the
            // uncovered hours as power bars.
            val overlap = (if (half.getOrElse(h * 2) { false }) 1 else 0) + (if (half.getOrElse(h * 2 + 1) { false }) 1 else 0)
            val fill = when (overlap) { 2 -> BAR_OUTAGE; 1 -> BAR_HALF; else -> BAR_POWER }
            // Bars grow up from the bottom edge to their height fraction. Any hour with at least
            // one half off is red, and the rest are green.
            drawRoundRect(
                if (overlap > 0) Palette.red else Palette.emerald,
                topLeft = Offset(h * (w + gap), size.height * (1f - fill)),
                size = Size(w, size.height * fill),
                cornerRadius = CornerRadius(1.5.dp.toPx()),
            )
        }
    }
}

/** A battery of the home-screen widget, [chargePct] full (0..1); [animate] fills it up from empty. */
@Composable
fun EventsWidget(chargePct: Float, modifier: Modifier = Modifier, animate: Boolean = true) {
    // With animation, the level starts from empty and tweens over 900 ms to the charge. Without
    // it, the level snaps. Because the effect is keyed on both values, a new charge animates from
    // the current level rather than from zero.
    val level = remember { Animatable(if (animate) 0f else chargePct) }
    LaunchedEffect(chargePct, animate) { if (animate) level.animateTo(chargePct, tween(900)) else level.snapTo(chargePct) }
    val outline = Palette.muted
    // The colour follows the target charge, not the animated level, so below 20% the fill is red
    // from the first frame of the animation.
    val fill = if (chargePct < 0.2f) Palette.red else Palette.emerald
    Canvas(modifier) {
        val line = 2.dp.toPx()
        val cap = size.height * 0.08f
        // The cap on top, then the body below it; the charge fills the body from the bottom.
        drawRoundRect(outline, Offset(size.width * 0.32f, 0f), Size(size.width * 0.36f, cap + line), CornerRadius(line))
        drawRoundRect(outline, Offset(line / 2, cap + line / 2), Size(size.width - line, size.height - cap - line),
            CornerRadius(4.dp.toPx()), style = Stroke(line))
        // The inner height leaves room for the cap and three stroke widths. For example, with a
        // height of 100, a cap of 8 and a line of 5, inner is 77; at level 0.5 the fill is 38.5
        // tall and starts at 8 + 7.5 + 38.5 = 54, so it rises from the bottom.
        val inner = size.height - cap - line * 3
        drawRoundRect(fill, Offset(line * 1.5f, cap + line * 1.5f + inner * (1f - level.value)),
            Size(size.width - line * 3, inner * level.value), CornerRadius(2.dp.toPx()))
    }
}
