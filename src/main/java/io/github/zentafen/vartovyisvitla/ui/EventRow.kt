package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.alerts.Emergencies
import io.github.zentafen.vartovyisvitla.alerts.HistoryEntry
import io.github.zentafen.vartovyisvitla.core.EVENT_ORDER
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.FeedKind
import io.github.zentafen.vartovyisvitla.core.TITLE_CANCELLED
import io.github.zentafen.vartovyisvitla.core.comparison
import io.github.zentafen.vartovyisvitla.core.dayLabel
import io.github.zentafen.vartovyisvitla.core.shortDuration
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** One row of the events list. [dot] is the row's ● colour. */
internal class EventRow(
    val at: LocalDateTime,
    val order: Long = 0,
    val dot: Color,
    val title: String,
    val titleColour: Color? = null,
    val tail: String = "",
    val tailColour: Color? = null,
    val body: AnnotatedString = AnnotatedString(""),
    val bodyLines: Int = Int.MAX_VALUE,
    val side: String = "",
    val onClick: (() -> Unit)? = null,
    val branch: AnnotatedString = AnnotatedString(""),
    val branchTag: String = "",
)

/** Newest first; of two rows at the same minute, the later post first. */
internal val ROW_ORDER: Comparator<EventRow> = compareByDescending<EventRow> { it.at }.thenByDescending { it.order }

/** The kinds that take something away: the light, the water, the schedule. */
private val OFF_KINDS = setOf(FeedKind.POWER_OFF, FeedKind.WATER_OFF, FeedKind.EMERGENCY_ON, FeedKind.ACCIDENT)

private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Rows of channel events. [power] — rows of the light, with the post's «було …» as the tail;
 * [compact] — one line of the post instead of three; [tags] — lines about the schedule under a
 * row, by event id; [places] — the place after the title; [marked] — the id of a row drawn in gold;
 * [voids] — posts taken back stay, muted, otherwise they are left out. A tap gives the event to
 * [onClick].
 */
internal fun feedRows(
    events: List<FeedEvent>,
    power: Boolean,
    compact: Boolean,
    tags: Map<String, List<String>>?,
    places: Boolean,
    marked: String?,
    voids: Boolean,
    onClick: (FeedEvent) -> Unit,
): List<EventRow> = events.filter { voids || !it.void }.map { event ->
    val off = event.kind in OFF_KINDS
    EventRow(
        at = LocalDateTime.parse(event.at),
        order = event.number,
        // Emergencies take the emergency blue; both sides of the filter see a post taken back.
        dot = when {
            event.void -> Palette.muted
            event.kind == FeedKind.EMERGENCY_ON -> Palette.blue
            off -> Palette.red
            else -> Palette.leaf
        },
        title = event.title + if (places && event.place.isNotEmpty()) " · ${event.place}" else "",
        titleColour = when {
            event.id == marked -> Palette.gold
            event.void -> Palette.muted
            else -> null
        },
        tail = when {
            event.void -> "скасовано"
            power -> event.detail
            else -> ""
        },
        body = AnnotatedString(event.text),
        bodyLines = if (compact) 1 else 3,
        side = if (off) SIDE_OFF else SIDE_ON,
        onClick = { onClick(event) },
        branch = AnnotatedString(tags?.get(event.id).orEmpty().joinToString("\n")),
    )
}

/**
 * How each change of the light stood against the schedule of its day (with the days around it,
 * for outages across midnight), by event id; the outage still going on also tells how long so far.
 * Days without a known schedule get no lines.
 */
internal fun powerTags(
    events: List<FeedEvent>,
    hoursOf: (LocalDate) -> List<String>?,
    now: LocalDateTime,
): Map<String, List<String>> {
    val live = events.filter { !it.void }.sortedWith(EVENT_ORDER)
    return live.mapIndexedNotNull { i, event ->
        val at = LocalDateTime.parse(event.at)
        val day = at.toLocalDate()
        val hours = hoursOf(day) ?: return@mapIndexedNotNull null
        val off = event.kind == FeedKind.POWER_OFF
        // The outage that has just ended: as the post tells it, else from the off before it.
        val lasted = if (off) 0 else event.minutes.takeIf { it > 0 }
            ?: live.getOrNull(i - 1)?.takeIf { it.kind == FeedKind.POWER_OFF }
                ?.let { Duration.between(LocalDateTime.parse(it.at), at).toMinutes().toInt() }
            ?: 0
        val lines = comparison(
            hours, at.hour * 60 + at.minute, off, lasted,
            before = hoursOf(day.minusDays(1)), after = hoursOf(day.plusDays(1)),
        )
        val still = if (off && i == live.lastIndex) {
            listOf("Світла немає вже ${shortDuration(Duration.between(at, now).toMinutes().toInt())}")
        } else emptyList()
        event.id to lines + still
    }.toMap()
}

/** Rows of the alerts sent: the schedule's news in gold, emergencies in blue, their ends in green. */
internal fun historyRows(history: List<HistoryEntry>): List<EventRow> = history.map { entry ->
    EventRow(
        at = LocalDateTime.parse(entry.at),
        dot = when (entry.title) {
            Emergencies.TITLE_ON, Emergencies.TITLE_AGED -> Palette.blue
            Emergencies.TITLE_OFF, Emergencies.TITLE_BY_FACT, Emergencies.TITLE_AGED_BY_FACT,
            Emergencies.TITLE_BY_HAND, Emergencies.TITLE_STALE, TITLE_CANCELLED -> Palette.leaf
            else -> Palette.gold
        },
        title = entry.title,
        body = AnnotatedString(entry.body),
        bodyLines = 3,
    )
}

/** The rows under a heading for each day, scrolling inside [maxHeight]. */
@Composable
internal fun EventRows(rows: List<EventRow>, today: LocalDate, maxHeight: Dp) {
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxWidth().heightIn(max = maxHeight).keepsScroll(scroll)
            .verticalScroll(scroll).scrollbar(scroll),
    ) {
        rows.forEachIndexed { i, row ->
            val day = row.at.toLocalDate()
            // A day's heading goes above its first row.
            if (i == 0 || rows[i - 1].at.toLocalDate() != day) {
                Text(
                    dayLabel(day, today), color = Palette.gold, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp, top = if (i == 0) 4.dp else 10.dp, bottom = 2.dp),
                )
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .then(row.onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(row.at.format(HH_MM), color = Palette.muted, fontSize = 12.sp, modifier = Modifier.width(42.dp))
                Dot(row.dot, Modifier.padding(top = 3.dp))
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            row.title, color = row.titleColour ?: Palette.text, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                        )
                        if (row.tail.isNotEmpty()) {
                            Text(
                                row.tail, color = row.tailColour ?: Palette.muted, fontSize = 12.sp,
                                maxLines = 1, modifier = Modifier.padding(start = 6.dp),
                            )
                        }
                    }
                    if (row.body.isNotEmpty()) {
                        Text(
                            row.body, color = Palette.muted, fontSize = 12.sp, lineHeight = 16.sp,
                            maxLines = row.bodyLines, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (row.branch.isNotEmpty()) {
                        Text(row.branch, color = Palette.gold, fontSize = 11.sp, lineHeight = 15.sp)
                    }
                }
            }
        }
    }
}
