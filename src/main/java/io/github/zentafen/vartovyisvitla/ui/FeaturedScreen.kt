package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.view.View

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.Change
import io.github.zentafen.vartovyisvitla.core.DAY_STAMP
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.FeedKind
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.Moment
import io.github.zentafen.vartovyisvitla.core.Snapshot
import io.github.zentafen.vartovyisvitla.core.clearText
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dayLabel
import io.github.zentafen.vartovyisvitla.core.dayTotal
import io.github.zentafen.vartovyisvitla.core.describe
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.mismatches
import io.github.zentafen.vartovyisvitla.core.momentOf
import io.github.zentafen.vartovyisvitla.core.regionTitle
import io.github.zentafen.vartovyisvitla.core.shortDuration
import io.github.zentafen.vartovyisvitla.core.siteTime
import io.github.zentafen.vartovyisvitla.data.Emergency
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.RegionData

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * «Головна»: обрана зірочкою (або перша) локація — коло дня зі стрілкою «зараз», стан і скільки
 * ще чекати, сьогодні або завтра, екстрені відключення, свіжість графіка. Картинку екрана можна
 * скопіювати, а графік — надіслати. Без жодної локації — запрошення додати першу.
 */
@Composable
fun FeaturedScreen(
    location: Location?,
    region: RegionData?,
    emergency: Emergency?,
    now: LocalDateTime,
    yesterday: List<String>?,
    lastPower: FeedEvent?,
    power: List<FeedEvent>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onRename: (Location) -> Unit,
    onOpen: (Location) -> Unit,
    onAdd: () -> Unit,
    onDismissEmergency: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (location == null) {
        EmptyState(onAdd, modifier.fillMaxSize())
        return
    }
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val snapshot = region?.snapshot
    val today = now.toLocalDate()
    val minuteNow = now.hour * 60 + now.minute
    val tomorrowHours = snapshot?.hours(today.plusDays(1), location.group)
    // Each location keeps its own choice; once tomorrow's hours are gone (a new day), today shows.
    var onTomorrow by rememberSaveable(location.id) { mutableStateOf(false) }
    val showTomorrow = onTomorrow && tomorrowHours != null
    val day = if (showTomorrow) today.plusDays(1) else today
    val hours = if (showTomorrow) tomorrowHours else snapshot?.hours(today, location.group)
    // -1: nothing picked on the dial; switching the day drops the pick.
    var picked by remember(location.id, showTomorrow) { mutableIntStateOf(-1) }
    var renaming by remember { mutableStateOf(false) }
    // While the picture is taken the marks turn invisible; they keep their place, so the picture's
    // bounds stay where they were measured.
    val hideMarks = remember { mutableStateOf(false) }
    val pictureBounds = remember { mutableStateOf<Rect?>(null) }
    val marks = Modifier.alpha(if (hideMarks.value) 0f else 1f)
    // Today's mismatches between the schedule and the power heard from the channels. An emergency
    // suspends the schedule, and tomorrow has no power heard yet.
    val against = if (emergency != null || showTomorrow || hours == null) emptyList()
    else mismatches(hours, power, today, minuteNow)

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Everything in this column goes into the picture.
        Column(
            Modifier.fillMaxWidth().onGloballyPositioned { pictureBounds.value = it.boundsInRoot() },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconBox(location.icon)
                // A tap on the name renames the location.
                Column(
                    Modifier.weight(1f).padding(start = 10.dp).clip(RoundedCornerShape(8.dp))
                        .clickable(onClickLabel = "Перейменувати") { renaming = true },
                ) {
                    Text(location.name, fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${regionTitle(location.region)} · черга ${groupNumber(location.group)}",
                        color = groundMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = onRefresh, enabled = !refreshing, modifier = marks) {
                    if (refreshing) CircularProgressIndicator(Modifier.size(18.dp), color = Palette.gold, strokeWidth = 2.dp)
                    else Icon(Icons.Filled.Refresh, contentDescription = "Оновити", tint = Palette.gold)
                }
            }
            if (emergency != null) EmergencyBanner(emergency, today, marks, onDismissEmergency)
            SourceWarning(location.region, region, Modifier.padding(top = 8.dp))
            // «Завтра» is offered once tomorrow's schedule is published.
            if (tomorrowHours != null) {
                Box(Modifier.padding(top = 10.dp)) { DaySwitch(today, showTomorrow) { onTomorrow = it } }
            }
            Box(Modifier.padding(top = 8.dp).fillMaxWidth(0.92f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                if (hours != null) DayDial(
                    hours,
                    if (showTomorrow) null else minuteNow,
                    emergency != null,
                    picked,
                    { picked = it },
                    Modifier.fillMaxSize(),
                    against = against,
                    // Today's middle counts on past midnight into tomorrow's hours, once they are out.
                    tomorrow = if (showTomorrow) null else tomorrowHours,
                    onDetails = { onOpen(location) },
                ) else NoSchedule(snapshot, day, location.region, compact = true, modifier = Modifier.fillMaxSize())
            }
            if (emergency == null && !showTomorrow) {
                val moment = momentOf(snapshot, location.group, now)
                // The latest mismatch still going on outranks the schedule's state.
                val ongoing = against.lastOrNull { it.ongoing }
                if (moment != Moment.Unknown || ongoing != null) {
                    StatusPill(moment is Moment.Off, Modifier.padding(top = 6.dp), against = ongoing)
                }
                val words = momentWords(moment, snapshot, location.group, today)
                if (words.isNotEmpty()) {
                    Text(words, Modifier.padding(top = 6.dp).groundPad(), color = groundText, fontSize = 16.sp, textAlign = TextAlign.Center)
                }
                if (ongoing != null) {
                    val off = ongoing.kind == MismatchKind.OFF_EXTRA
                    Text(
                        (if (off) "Світла немає поза графіком" else "Світло є попри графік") + " з ${clock(ongoing.startMin)}",
                        Modifier.padding(top = 4.dp).groundPad(),
                        color = if (off) offSchedule else againstOutage, fontSize = 13.sp,
                    )
                }
            }
            // The latest real power event heard from the location's channels.
            if (lastPower != null && !lastPower.void && (lastPower.kind == FeedKind.POWER_ON || lastPower.kind == FeedKind.POWER_OFF)) {
                val at = LocalDateTime.parse(lastPower.at)
                val stamp = if (at.toLocalDate() == today) at.format(HM) else "${at.format(DAY_STAMP)} ${at.format(HM)}"
                Text(
                    "За каналом: ${if (lastPower.kind == FeedKind.POWER_ON) "світло є" else "світла немає"} з $stamp",
                    Modifier.padding(top = 4.dp).groundPad(), color = groundMuted, fontSize = 13.sp,
                )
            }
            if (yesterday != null && !showTomorrow) {
                val total = dayTotal(yesterday)
                Text(
                    if (total > 0) "Учора без світла ${shortDuration(total)}" else "Учора відключень не було",
                    Modifier.padding(top = 4.dp, bottom = 6.dp).groundPad(), color = groundMuted, fontSize = 13.sp,
                )
            }
        }
        Row(marks.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { scope.launch { shareHomeScreen(context, view, hideMarks, pictureBounds) } }) {
                Icon(Icons.Filled.ContentCopy, contentDescription = null, Modifier.size(16.dp), tint = Palette.gold)
                Text("  Копіювати", color = Palette.gold, fontSize = 13.sp)
            }
            if (hours != null) TextButton(onClick = {
                val heading = "${location.icon} ${location.name} · черга ${groupNumber(location.group)}"
                // The picture already holds the hours: Telegram, which shows the caption under it,
                // gets the heading and the day only; other apps get the hours in words too.
                val caption = heading + "\n" + describe(Change.Appeared(day, hours), today).body
                val telegram = heading + "\n" + dayLabel(day, today)
                scope.launch { sendHomeSchedule(context, view, hideMarks, pictureBounds, caption, telegram) }
            }) {
                Icon(Icons.Filled.Share, contentDescription = null, Modifier.size(16.dp), tint = Palette.gold)
                Text("  Поділитися", color = Palette.gold, fontSize = 13.sp)
            }
        }
        FreshnessLine(location.region, region, freshWords(region, today), Modifier.padding(top = 4.dp, bottom = 8.dp))
    }

    if (renaming) RenameDialog(
        location.name,
        onRename = { name ->
            renaming = false
            onRename(location.copy(name = name))
        },
        onClose = { renaming = false },
    )
}

/** The emergency banner: its name, that the schedule is off, what was posted, and its dismissal. */
@Composable
private fun EmergencyBanner(emergency: Emergency, today: LocalDate, marks: Modifier, onDismiss: () -> Unit) {
    val look = LocalEmergencyLook.current
    Panel(Modifier.padding(top = 10.dp), outline = look.colour, fill = look.card) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WarningMark(look.colour, Modifier.size(18.dp))
            Text("  " + look.caps, Modifier.weight(1f), color = look.colour, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (emergency.since.isNotEmpty()) {
                val since = LocalDateTime.parse(emergency.since)
                Text(
                    "з " + (if (since.toLocalDate() == today) since.format(HM) else "${since.format(DAY_STAMP)} ${since.format(HM)}"),
                    color = Palette.muted, fontSize = 12.sp,
                )
            }
        }
        Text(EMERGENCY_HINT, Modifier.padding(top = 4.dp), color = Palette.muted, fontSize = 13.sp)
        // The note, or else the first line of the post that announced it.
        val told = emergency.note.ifEmpty { emergency.post.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty() }
        if (told.isNotEmpty()) {
            Text(told, Modifier.padding(top = 4.dp), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = onDismiss, modifier = marks.align(Alignment.End)) {
            Text("Прибрати", color = look.colour)
        }
    }
}

/** The state now in words: when the light comes back or the next outage begins, and how long till then. */
private fun momentWords(moment: Moment, snapshot: Snapshot?, group: String, today: LocalDate): String = when (moment) {
    is Moment.Off -> "Світло повернеться о ${hm(moment.until)} · ще ${shortDuration(moment.minutesLeft)}"
    is Moment.On -> "Наступне відключення о ${hm(moment.nextStart)} · через ${shortDuration(moment.minutesUntil)}"
    Moment.Clear -> clearText(snapshot, group, today)
    // No schedule for today: the dial's place already says so.
    Moment.Unknown -> ""
}

/** An end at midnight reads 24:00, the close of the day, not the next day's 00:00. */
private fun hm(time: LocalDateTime): String = if (time.toLocalTime() == LocalTime.MIDNIGHT) "24:00" else time.format(HM)

/** When the site last updated the schedule and when the app last checked it. */
private fun freshWords(region: RegionData?, today: LocalDate): String {
    val snapshot = region?.snapshot ?: return "Графік ще не завантажено"
    val checked = region.checkedAt?.let { " · перевірено о ${it.format(HM)}" }.orEmpty()
    return "Графік оновлено ${siteTime(snapshot.updated, today)}$checked"
}

/**
 * Takes the home screen as a picture and copies it to the clipboard.
 * The marks are hidden for two frames first, so the picture is drawn without them.
 */
private suspend fun shareHomeScreen(context: Context, screenView: View,
                                            hideMarks: MutableState<Boolean>, pictureBounds: MutableState<Rect?>
) {
    hideMarks.value = true
    try {
        // Two frames let the hidden marks recompose and then draw before the view is captured.
        repeat(2) { withFrameNanos {} }
        // Missing bounds throw into the catch below, so the failure is journaled, not raised.
        val crop = pictureBounds.value ?: error("the picture is not laid out")
        val picture = ScheduleShare.draw(screenView, crop)
        ScheduleShare.copy(context, picture)
        Journal.info("Share", "the home screen copied")
    } catch (e: Exception) {
        Journal.error("Share", "the home screen's picture could not be taken", e)
    } finally {
        // In finally, the marks come back even when taking the picture fails.
        hideMarks.value = false
    }
}

/** Takes the same picture as [shareHomeScreen] and hands it to the share sheet with [caption]. */
private suspend fun sendHomeSchedule(
    context: Context, screenView: View, hideMarks: MutableState<Boolean>, pictureBounds: MutableState<Rect?>,
    caption: String, telegramCaption: String,
) {
    hideMarks.value = true
    try {
        repeat(2) { withFrameNanos {} }
        val crop = pictureBounds.value ?: error("the picture is not laid out")
        ScheduleShare.send(context, ScheduleShare.draw(screenView, crop), caption, telegramCaption = telegramCaption)
    } catch (e: Exception) {
        Journal.error("Share", "the schedule's picture could not be taken", e)
    } finally {
        hideMarks.value = false
    }
}
