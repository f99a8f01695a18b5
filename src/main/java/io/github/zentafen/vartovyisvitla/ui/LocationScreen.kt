/*
 * Builds one location's screen: it picks the day (today, or tomorrow once published and chosen),
 * takes that day's hours from the snapshot or the day log, works out today's mismatches and merges
 * outages and off-schedule mismatches into one list of indexed lines. The picked index is shared
 * between the dial and the list. Two effects keep the dial's shown half and the list's scroll in
 * step with a pick and let the dial return to now afterwards. Panels for the emergency, the light
 * the channels report and the news sources follow, with links and history. Dialog flags live in
 * saveable state, and every change of the location leaves as a copy through onRename or another
 * callback.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.alerts.HistoryEntry
import io.github.zentafen.vartovyisvitla.core.EVENT_ORDER
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.FeedKind
import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.core.Interval
import io.github.zentafen.vartovyisvitla.core.KYIV_DISTRICTS
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.Phase
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dayLabel
import io.github.zentafen.vartovyisvitla.core.dayStretches
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.intervalText
import io.github.zentafen.vartovyisvitla.core.intervals
import io.github.zentafen.vartovyisvitla.core.phaseOf
import io.github.zentafen.vartovyisvitla.core.regionTitle
import io.github.zentafen.vartovyisvitla.core.shortDuration
import io.github.zentafen.vartovyisvitla.core.townOf
import io.github.zentafen.vartovyisvitla.data.Emergency
import io.github.zentafen.vartovyisvitla.data.Lab
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.RegionData
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The height of one row of the outage list; [scrollToPicked] counts in it. */
private val ROW_HEIGHT = 40.dp

/**
 * HH_MM is used for times of the same day and for the check time, DAY_TIME when a day and month
 * are needed too.
 */
private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")
private val DAY_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm")

/**
 * A location's screen: its day on the dial and as hours, the outages of the day in a list tied to
 * the dial's pick (tomorrow's once published, and at once when [showTomorrow] asks for it), the
 * light its channels tell of and where it went against the schedule, the emergency and its end,
 * where its news come from, and the ways to its settings, contacts and events; renaming, another
 * queue and deleting.
 *
 * Every change of the location comes back through [onRename] as the changed copy.
 */
@Composable
fun LocationScreen(
    location: Location,
    region: RegionData?,
    outage: Emergency?,
    history: List<HistoryEntry>,
    days: Map<String, List<String>>,
    events: List<FeedEvent>,
    lab: Lab,
    labRules: FeedRules,
    now: LocalDateTime,
    onBack: () -> Unit,
    onRename: (Location) -> Unit,
    onDelete: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLabSettings: () -> Unit,
    onOpenBackFilter: (region: String, town: String) -> Unit,
    onAddTown: (region: String) -> Unit,
    onMarkOutagesReviewed: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenRegionEvents: () -> Unit,
    modifier: Modifier = Modifier,
    showTomorrow: Boolean = false,
    onTomorrowShown: () -> Unit = {},
) {
    // All the derived values below are recomputed whenever now changes.
    val today = now.toLocalDate()
    val snapshot = region?.snapshot
    // Null when there is no snapshot or it holds no hours for tomorrow; the day switch is then
    // disabled and the dial gets no preview of tomorrow.
    val tomorrowHours = snapshot?.hours(today.plusDays(1), location.group)
    // Saved per location, so coming back keeps the day that was shown.
    var tomorrow by rememberSaveable { mutableStateOf(false) }
    // A notice about tomorrow's schedule opens the screen on it, once.
    LaunchedEffect(showTomorrow) {
        // The effect runs each time showTomorrow changes; onTomorrowShown reports back to the
        // caller that the request was carried out.
        if (showTomorrow) {
            tomorrow = true
            onTomorrowShown()
        }
    }
    // A saved tomorrow flag counts only while tomorrow's hours exist; otherwise today is shown.
    val onTomorrow = tomorrow && tomorrowHours != null
    val day = if (onTomorrow) today.plusDays(1) else today
    // The day log keeps the hours of a day the snapshot holds no more.
    val hours = snapshot?.hours(day, location.group) ?: days[day.toString()]
    // Tomorrow has no current minute, so phaseOf, the dial and the rows all get null for it.
    val minuteNow = if (onTomorrow) null else now.hour * 60 + now.minute
    val emergent = outage != null
    // Power events for this location, used both by the "light" panel and by todayMismatches.
    val power = powerOf(location, events, lab, labRules)
    // Under an emergency the schedule does not hold, so nothing is set against it.
    val against = if (onTomorrow || emergent) emptyList()
        else todayMismatches(location, hours, events, lab, labRules, now)
    // As on the dial widget: the outages outside the schedule, and whatever goes on now.
    val offs = against.filter { it.kind == MismatchKind.OFF_EXTRA || it.ongoing }
    // No hours means no outages and, with no mismatches either, an empty list.
    val outages = hours?.let { intervals(it) }.orEmpty()
    // The outages, each with the light that came against it, then the mismatches of the dial,
    // numbered after the outages as the dial numbers them.
    val listed = (
        outages.mapIndexed { i, o ->
            ListLine(i, o, against.firstOrNull {
                // An overlap with strict bounds: an outage 600–840 and a light-on mismatch 840–900
                // share only an end, so 840 < 840 fails and the mismatch is not attached. Only the
                // first match is attached. After sorting, the index field rather than the position
                // in the list is what the dial and the picks refer to.
                it.kind == MismatchKind.ON_EXTRA && it.startMin < o.endMin && it.endMin > o.startMin
            })
        } + offs.mapIndexed { j, m -> ListLine(outages.size + j, Interval(m.startMin, m.endMin), m) }
        ).sortedWith(ByStartMinComparator())

    // -1 means nothing picked; keying on day clears the pick when the day switches.
    val picked = remember(day) { mutableIntStateOf(-1) }
    // Saved, so the 12/24-hour choice outlasts the screen being recreated.
    val twelve = rememberSaveable { mutableStateOf(false) }
    // null means the dial follows the half of the day that now is in.
    val shownHalf = remember { mutableStateOf<Int?>(null) }
    // 0 before noon and 1 after, for example 875 / 720 = 1 at 14:35; tomorrow has no minute, so it
    // counts as 0.
    val nowHalf = (minuteNow ?: 0) / 720
    // The same scroll state drives the list column and scrollToPicked.
    val listScroll = rememberScrollState()
    // scrollToPicked needs the density to turn the dp row height into pixels.
    val density = LocalDensity.current
    // A pick on the dial brings its row into the list; on the 12-hour dial, a pick in the other
    // half turns the dial to it for a while.
    LaunchedEffect(picked.intValue, day) {
        // The half is set before the scroll, both on every change of pick or day.
        updateShownHalf(outages, offs, minuteNow, !onTomorrow, nowHalf, picked, twelve, shownHalf)
        // scrollToPicked is given ROW_HEIGHT, the same fixed height every list row is drawn at
        // below.
        scrollToPicked(density, listed, listScroll, picked, ROW_HEIGHT)
    }
    // Each change of shownHalf restarts this effect and cancels the previous one, so only the
    // latest turn of the dial counts down.
    LaunchedEffect(shownHalf.value) { resetPickedAfterDelay(shownHalf, picked) }

    // The dialogs' open flags are saveable, so an open dialog survives the screen being recreated.
    var renaming by rememberSaveable { mutableStateOf(false) }
    var queueing by rememberSaveable { mutableStateOf(false) }
    var deleting by rememberSaveable { mutableStateOf(false) }
    var details by rememberSaveable { mutableStateOf(false) }
    var ending by rememberSaveable { mutableStateOf(false) }

    // The header and the freshness line stay fixed; only the middle column scrolls.
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Going back is left to the caller.
            IconButton(onClick = onBack) { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            // Tapping the title opens the rename dialog; clip comes first so the ripple keeps the
            // rounded corners.
            Text(
                "${location.icon} ${location.name}",
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Перейменувати") { renaming = true },
                fontSize = 20.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The queue chip opens QueueDialog, whose choice comes back as a copy with a new
            // group.
            Text(
                "черга ${groupNumber(location.group)}",
                modifier = Modifier
                    .tinted(Palette.gold, RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Змінити чергу") { queueing = true }
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                color = onTinted(Palette.gold),
                fontSize = 13.sp, maxLines = 1,
            )
        }

        // weight(1f) gives the scrolling column all the height between the header and the
        // freshness line.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The region's title and, under an emergency, its pill share one line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    regionTitle(location.region), color = groundMuted, fontSize = 12.sp,
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                )
                // The emergency pill sits beside the region title, above the day switch.
                if (emergent) EmergencyPill()
            }
            // SourceWarning gets both the region's key and its data.
            SourceWarning(location.region, region)
            // Tomorrow can be opened once it is published.
            DaySwitch(today, onTomorrow, hasTomorrow = tomorrowHours != null, animate = true) { tomorrow = it }

            // Without hours for the chosen day, neither the dial, the bars nor the list is drawn,
            // only the no-schedule notice.
            if (hours == null) {
                NoSchedule(snapshot, day, location.region, compact = false, Modifier.fillMaxWidth().padding(vertical = 20.dp))
            } else {
                // The dial is a square 92% of the width, centred.
                Box(Modifier.fillMaxWidth(0.92f).aspectRatio(1f).align(Alignment.CenterHorizontally)) {
                    // Tomorrow's hours are passed only while today is shown; half is null on the
                    // 24-hour dial, otherwise the half turned to or the current one.
                    DayDial(
                        hours, minuteNow, emergent, picked.intValue, { picked.intValue = it },
                        Modifier.fillMaxSize(),
                        tomorrow = if (onTomorrow) null else tomorrowHours,
                        against = offs,
                        half = if (twelve.value) shownHalf.value ?: nowHalf else null,
                        onDetails = { details = true },
                    )
                }
                // The line under the dial describes the current pick, or asks for one.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pick, on the dial or in the list.
                    val line = listed.firstOrNull { it.index == picked.intValue }
                    // A picked line shows its span and the same words its list row uses; with no
                    // pick the hint is shown in the muted colour.
                    Text(
                        line?.let { "${intervalText(it.interval)} · ${lineWords(it, outages.size, minuteNow)}" }
                            ?: "Торкнись відключення на колі або в списку",
                        color = if (line != null) Palette.text else groundMuted, fontSize = 13.sp,
                        modifier = Modifier.weight(1f).groundPad(),
                    )
                    // The label names the mode a tap switches to; switching also drops any turned
                    // half so the dial returns to now's half.
                    Text(
                        if (twelve.value) "24 год" else "12 год",
                        color = Palette.gold, fontSize = 13.sp,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { twelve.value = !twelve.value; shownHalf.value = null }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
                // The full-size bars get the mismatches that the dial's off marks were taken from.
                HourBars(hours, minuteNow, against = against)
                // An empty list means neither outages nor off-schedule mismatches for the day.
                if (listed.isEmpty()) {
                    // maxLines = 1 keeps this on one line; text that does not fit is cut off rather
                    // than wrapped.
                    Panel { Text("До кінця доби відключення відсутні", color = Palette.leaf, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
                } else {
                    // The list is capped at five rows, 5 × 40 dp = 200 dp, and scrolls inside with
                    // the shared listScroll.
                    Panel {
                        Column(
                            Modifier.fillMaxWidth().heightIn(max = ROW_HEIGHT * 5).keepsScroll(listScroll)
                                .verticalScroll(listScroll).scrollbar(listScroll),
                        ) {
                            // Each row keeps its index, so the dial's numbering and the list's
                            // agree.
                            listed.forEach { line ->
                                val colour = lineColour(line, outages.size, minuteNow, emergent)
                                // Tapping the picked row again clears the pick back to -1.
                                Row(
                                    Modifier.fillMaxWidth().height(ROW_HEIGHT).clip(RoundedCornerShape(8.dp))
                                        .background(if (line.index == picked.intValue) colour.copy(alpha = Palette.wash) else Color.Transparent)
                                        .clickable { picked.intValue = if (picked.intValue == line.index) -1 else line.index }
                                        .padding(horizontal = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Each row's dot and the picked-row wash use the colour
                                    // lineColour gave it.
                                    Dot(colour)
                                    // The row of an outage in progress is set in medium weight.
                                    Text(
                                        "${clock(line.interval.startMin)} – ${clock(line.interval.endMin)}",
                                        modifier = Modifier.padding(start = 8.dp), fontSize = 16.sp,
                                        fontWeight = if (phaseOf(line.interval, minuteNow) == Phase.NOW) FontWeight.Medium else FontWeight.Normal,
                                    )
                                    Text(
                                        "  ${lineWords(line, outages.size, minuteNow)}", color = Palette.muted, fontSize = 12.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                                    )
                                    // The length of the interval, whatever kind of row it is.
                                    Text(shortDuration(line.interval.minutes), color = Palette.muted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }

            // The emergency panel appears only while there is an emergency.
            if (outage != null) {
                Panel(outline = LocalEmergencyLook.current.colour) {
                    // The panel's title and outline come from the emergency look in scope.
                    Text(LocalEmergencyLook.current.caps, color = LocalEmergencyLook.current.colour, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // since must be empty or an ISO local date-time, which LocalDateTime.parse
                    // reads; empty adds nothing after the hint.
                    Text(
                        EMERGENCY_HINT + outage.since.takeIf { it.isNotEmpty() }
                            ?.let { " · з ${LocalDateTime.parse(it).format(DAY_TIME)}" }.orEmpty(),
                        color = Palette.muted, fontSize = 13.sp,
                    )
                    // The words of the post that began it, when it is still kept.
                    val said = outage.note.ifEmpty { events.firstOrNull { it.id == outage.post }?.text.orEmpty() }
                    // The words come from the emergency's own note, or else from the event whose
                    // id matches outage.post; with neither, nothing is shown.
                    if (said.isNotEmpty()) {
                        Text(said, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                    }
                    // Ending the emergency goes through a confirmation dialog first.
                    TextButton(onClick = { ending = true }, modifier = Modifier.align(Alignment.End)) {
                        Text("Світло є — вимкнути екстрений режим", color = Palette.gold)
                    }
                }
            }

            // The light as the channels tell it.
            val heard = powerSourceName(location, events, lab, labRules)
            // Void events are skipped; the latest of the rest by EVENT_ORDER is the state shown.
            val last = power.filter { !it.void }.maxWithOrNull(EVENT_ORDER)
            Panel {
                Text("Світло насправді", color = Palette.gold, fontSize = 15.sp)
                if (last != null) {
                    // The pill and its time appear only when some event was heard.
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The pill shows off when the latest event is POWER_OFF, alongside the
                        // last ongoing mismatch, if any.
                        StatusPill(last.kind == FeedKind.POWER_OFF, against = against.lastOrNull { it.ongoing })
                        // When the event's string begins with today's date string, only the time
                        // is shown; otherwise the day and month too.
                        Text("  з ${LocalDateTime.parse(last.at).format(if (last.at.startsWith(today.toString())) HH_MM else DAY_TIME)}", fontSize = 13.sp)
                    }
                }
                // Three cases: no channel for this queue, a channel that has reported nothing yet,
                // or the channel named as the source.
                Text(
                    when {
                        heard.isEmpty() -> "Жоден канал не стежить за світлом цієї черги"
                        last == null -> "$heard: поки нічого не чути"
                        else -> "За даними: $heard"
                    },
                    color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
                )
            }

            Panel {
                Text("Звідки новини", color = Palette.gold, fontSize = 15.sp)
                // town may be null, meaning no town is followed.
                val town = townOf(location.region, location.town, location.place, labRules)
                // Kyiv chooses a district from KYIV_DISTRICTS instead of a town.
                if (location.region == "kyiv") {
                    Choice("Район", location.district.ifEmpty { "не вказано" }) { close ->
                        DropdownMenuItem(text = { Text("не вказано") }, onClick = { close(); onRename(location.copy(district = "")) })
                        KYIV_DISTRICTS.forEach { district ->
                            DropdownMenuItem(text = { Text(district.name) }, onClick = { close(); onRename(location.copy(district = district.name)) })
                        }
                    }
                } else {
                    // The towns come from the lab's list for this region, plus the general
                    // channel's area when the region is its own; distinct keeps the area from
                    // being listed twice.
                    Choice("Населений пункт", town ?: "не стежимо") { close ->
                        (lab.towns.filter { it.region == location.region }.map { it.name } +
                            listOfNotNull(labRules.powerArea.takeIf { location.region == labRules.powerRegion }))
                            .distinct().forEach { name ->
                                DropdownMenuItem(text = { Text(name) }, onClick = { close(); onRename(location.copy(town = name)) })
                            }
                        // Adding a town is left to the caller and the region is passed along.
                        DropdownMenuItem(text = { Text("＋ Додати", color = Palette.gold) }, onClick = { close(); onAddTown(location.region) })
                        // Not following clears both the town and the place.
                        DropdownMenuItem(text = { Text("Не стежити", color = Palette.muted) }, onClick = { close(); onRename(location.copy(town = "", place = "")) })
                    }
                }
                // The light menu lists the general channel's places only where they apply, then
                // add and, when a place is set, removal.
                Choice("Світло", heard.ifEmpty { "не стежимо" }) { close ->
                    // The places of the general channel, in its own town only.
                    if (location.region == labRules.powerRegion && town == labRules.powerArea) {
                        // Places come for the queue's number; the current one is shown in gold,
                        // and choosing one also sets the town.
                        labRules.placesOf(groupNumber(location.group)).forEach { place ->
                            DropdownMenuItem(
                                text = { Text(place.name, color = if (place.tag == location.place) Palette.gold else Palette.text) },
                                onClick = { close(); onRename(location.copy(place = place.tag, town = town)) },
                            )
                        }
                    }
                    // The back filter opens with the region and the town, or an empty town when
                    // none is followed.
                    DropdownMenuItem(text = { Text("＋ Додати", color = Palette.gold) }, onClick = { close(); onOpenBackFilter(location.region, town ?: "") })
                    // Shown only when a place is set; it clears the place but keeps the town.
                    if (location.place.isNotEmpty()) {
                        DropdownMenuItem(text = { Text("Без загального", color = Palette.muted) }, onClick = { close(); onRename(location.copy(place = "", town = town ?: "")) })
                    }
                }
            }

            // Each link only calls its callback.
            Panel {
                Link("Сповіщення цієї локації", onOpenSettings)
                Link("Джерела новин", onOpenLabSettings)
                Link("Контакти ДТЕК і служб", onOpenContacts)
                Link("Події та зведення", onOpenRegionEvents)
            }

            // At most the first five history rows after sorting by ROW_ORDER, within 260 dp.
            if (history.isNotEmpty()) {
                Panel {
                    Text("Останні сповіщення", color = Palette.gold, fontSize = 15.sp)
                    EventRows(historyRows(history).sortedWith(ROW_ORDER).take(5), today, 260.dp)
                }
            }

            // Deleting goes through the confirmation dialog below.
            Text(
                "Видалити локацію", color = Palette.red, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(8.dp))
                    .clickable { deleting = true }.padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        // The check time is shown in HH:mm when the region has one; otherwise an empty string is
        // passed.
        FreshnessLine(
            location.region, region,
            region?.checkedAt?.let { "Перевірено о ${it.format(HH_MM)}" }.orEmpty(),
        )
    }

    // The dialog closes before onDelete is called.
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = { Text("Видалити «${location.name}»?") },
        text = { Text("Разом з локацією зникнуть і її сповіщення.") },
        confirmButton = { TextButton(onClick = { deleting = false; onDelete() }) { Text("Видалити", color = Palette.red) } },
        dismissButton = { TextButton(onClick = { deleting = false }) { Text("Скасувати") } },
        containerColor = Palette.card,
    )
    // The detail dialog needs hours; dayStretches pairs each stretch with whether it is off, and
    // each pair becomes a Node.
    if (details && hours != null) AlertDialog(
        onDismissRequest = { details = false },
        confirmButton = { TextButton(onClick = { details = false }) { Text("Закрити", color = Palette.gold) } },
        title = { Text(dayLabel(day, today)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                dayStretches(hours).map { (interval, off) ->
                    Node(
                        "${clock(interval.startMin)} – ${clock(interval.endMin)}",
                        if (off) "Світла немає" else "Світло є",
                        interval.minutes, phaseOf(interval, minuteNow), off,
                    )
                }.forEach { node ->
                    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Light stretches are always emerald; off stretches are coloured by phase,
                        // as the list rows are.
                        Dot(
                            when {
                                !node.isOff -> Palette.emerald
                                node.phase == Phase.PASSED -> Palette.redPassed
                                node.phase == Phase.NOW -> Palette.grey
                                else -> Palette.red
                            },
                        )
                        Text(
                            "  ${node.span}", fontSize = 14.sp,
                            fontWeight = if (node.phase == Phase.NOW) FontWeight.Medium else FontWeight.Normal,
                        )
                        Text("  ${node.label}", color = Palette.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(shortDuration(node.minutes), color = Palette.muted, fontSize = 13.sp)
                    }
                }
                // The legend names every colour the dial and bars use.
                Text("Позначки", color = Palette.gold, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                // The 2.dp corner radius is half the 4.dp width, so both ends of the 4×15 dp bar are
                // fully rounded.
                Legend({ Box(Modifier.width(4.dp).height(15.dp).clip(RoundedCornerShape(2.dp)).background(Palette.gold)) }, "зараз")
                // Each remaining mark is a Swatch in its colour.
                Legend({ Swatch(Palette.emerald) }, "світло є")
                Legend({ Swatch(Palette.red) }, "відключення за графіком")
                Legend({ Swatch(Palette.grey) }, "відключення триває")
                Legend({ Swatch(offSchedule) }, "без світла поза графіком")
                Legend({ Swatch(Palette.gold) }, "можливе відключення")
                // LocalEmergencyLook is read when the mark is drawn, so the colour comes from the
                // nearest provider, the location's own emergency.
                Legend({ Swatch(LocalEmergencyLook.current.colour) }, "${LocalEmergencyLook.current.short.lowercase()} відключення")
                // Faint marks what has passed.
                Legend({ Swatch(Palette.faint) }, "минуле")
            }
        },
        containerColor = Palette.card,
    )
    // Confirming ends the emergency through onMarkOutagesReviewed.
    if (ending) AlertDialog(
        onDismissRequest = { ending = false },
        title = { Text("Вимкнути екстрений режим?") },
        text = { Text("Для «${location.name}» знову діятиме графік.") },
        dismissButton = { TextButton(onClick = { ending = false }) { Text("Скасувати", color = Palette.muted) } },
        confirmButton = {
            TextButton(onClick = { ending = false; onMarkOutagesReviewed() }) {
                Text("ОК", color = Palette.gold, fontWeight = FontWeight.Medium)
            }
        },
        containerColor = Palette.card,
    )
    // The new name comes back as a copy of the location.
    if (renaming) RenameDialog(
        location.name,
        onRename = { renaming = false; onRename(location.copy(name = it)) },
        onClose = { renaming = false },
    )
    // QueueDialog gets the region's data to offer its queues; a choice returns as a copy with the
    // new group.
    if (queueing) QueueDialog(
        region, location.group,
        onChoose = { queueing = false; onRename(location.copy(group = it)) },
        onClose = { queueing = false },
    )
}

/** What a row of the outage list is: a mismatch of its own, or an outage and where it stands. */
private fun lineWords(line: ListLine, outages: Int, minuteNow: Int?): String {
    // Rows with an index at or past the number of outages are mismatches from offs; lower indexes
    // are outages.
    val against = line.against
    return when {
        // An off-schedule mismatch reads as ongoing or as past.
        line.index >= outages && against?.kind == MismatchKind.OFF_EXTRA ->
            if (against.ongoing) "світла немає поза графіком" else "без світла поза графіком"
        // Any other mismatch row here entered offs because it is ongoing, and it reads as light
        // against the schedule.
        line.index >= outages -> "світло є попри графік"
        // An outage with an attached light-on mismatch reports how long the light was on.
        against != null -> "світло було попри графік ${shortDuration(against.minutes)}"
        else -> when (phaseOf(line.interval, minuteNow)) {
            // Otherwise an outage reads by its phase against minuteNow.
            Phase.PASSED -> "минуло"
            // The time left counts from now: an outage ending at 900 with now at 875 leaves
            // shortDuration(25).
            Phase.NOW -> "триває, ще ${shortDuration(line.interval.endMin - minuteNow!!)}"
            // Tomorrow has no now to count from.
            Phase.AHEAD -> minuteNow?.let { "через ${shortDuration(line.interval.startMin - it)}" } ?: "відключення"
        }
    }
}

/** The colour of a row: the mismatch's own, or the outage's by where it stands. */
private fun lineColour(line: ListLine, outages: Int, minuteNow: Int?, emergent: Boolean): Color = when {
    // Mismatch rows take fixed colours; only outage rows depend on the emergency and the phase.
    line.index >= outages && line.against?.kind == MismatchKind.OFF_EXTRA -> offSchedule
    // Mismatch rows that are not off-schedule use againstOutage.
    line.index >= outages -> againstOutage
    // Under an emergency the schedule's outages do not hold.
    emergent -> Palette.faint
    else -> when (phaseOf(line.interval, minuteNow)) {
        // Passed, current and upcoming outages are told apart, as in the detail dialog.
        Phase.PASSED -> Palette.redPassed
        Phase.NOW -> Palette.grey
        Phase.AHEAD -> Palette.red
    }
}

/** A setting of the location with its [value]; a tap opens the menu of its [choices]. */
@Composable
private fun Choice(label: String, value: String, choices: @Composable (close: () -> Unit) -> Unit) {
    // Each Choice keeps its own open flag, so only its own menu opens.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the row.
    Box {
        // The whole row is one tap target that opens the menu.
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(8.dp))
                .clickable(onClickLabel = label) { open = true }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The value is shown on one line with ▾, cut short with an ellipsis if long.
            Text("$value  ▾", color = Palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // choices receives a close lambda, so each item closes the menu before acting.
        DropdownMenu(open, { open = false }) { choices { open = false } }
    }
}

/** A way to another page. */
@Composable
private fun Link(label: String, onClick: () -> Unit) {
    // The whole padded row is the tap target.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The gold › marks the row as a way to another page.
        Text("›", color = Palette.gold, fontSize = 18.sp)
    }
}

/** One mark of the legend and what it means. */
@Composable
private fun Legend(mark: @Composable () -> Unit, words: String) {
    // Each mark and its words share one row.
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 18 dp box centres marks of different widths, so all the words line up.
        Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) { mark() }
        // The two leading spaces separate the words from the mark.
        Text("  $words", fontSize = 13.sp)
    }
}
