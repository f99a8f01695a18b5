/*
 * Lays out every location as a card in a two-column lazy grid, under a header with the view
 * switch, refresh and add buttons and an optional background-work banner. Each card takes one of
 * three forms: an emergency card when emergencyOf finds an emergency for the location, otherwise a
 * compact or a full card chosen by the view string. The screen holds only two ids, the card whose
 * menu is open and the location being renamed. Both dialogs are looked up by id among the current
 * locations each time the screen is drawn, so removing a location also drops its dialog. Every
 * user action leaves through a callback; cardWords and CardBox turn the location's current Moment
 * into the card's words and colours.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.Moment
import io.github.zentafen.vartovyisvitla.core.clearText
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.momentOf
import io.github.zentafen.vartovyisvitla.core.shortDuration
import io.github.zentafen.vartovyisvitla.data.Emergency
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.RegionData
import io.github.zentafen.vartovyisvitla.data.emergencyOf

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** The icons the screen draws. */
private enum class Glyph { GRID, ROWS, HYBRID, GEAR }

/**
 * The 24-hour "HH:mm" pattern that hm uses for the times on the cards.
 */
private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * «Локації»: усі локації картками, кожна зі своєю чергою, — дрібною сіткою ([view] "compact") або
 * на всю ширину ("full"). Обрана зірочкою — першою. Меню картки перейменовує або видаляє
 * локацію. Також тут банер про обмеження роботи у фоні, оновлення і додавання.
 */
@Composable
fun HomeScreen(
    locations: List<Location>,
    regions: Map<String, RegionData>,
    emergencies: Map<String, List<Emergency>>,
    now: LocalDateTime,
    refreshing: Boolean,
    batteryRestricted: Boolean,
    view: String,
    onView: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpen: (Location) -> Unit,
    onRemove: (Location) -> Unit,
    onStar: (Location) -> Unit,
    onRename: (Location) -> Unit,
    onAdd: () -> Unit,
    onAllowBattery: () -> Unit,
    modifier: Modifier = Modifier,
    mismatches: Map<String, List<Mismatch>> = emptyMap(),
) {
    // The id of the card whose menu is open, and of the location being renamed.
    val menuFor = remember { mutableStateOf<String?>(null) }
    // Kept apart from menuFor, so the rename dialog stays open after the menu has closed.
    var renaming by remember { mutableStateOf<String?>(null) }
    // Only the exact string "compact" gives the small grid; "full" and any other value give
    // full-width cards.
    val compact = view == "compact"
    // The starred location first; the others keep their order.
    val sorted = locations.sortedWith { a, b -> compareValues(b.pinned, a.pinned) }

    // The empty state or the grid takes weight(1f), so the header and banner keep their natural
    // height and the cards fill the rest.
    Column(modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Локації", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Medium)
            // The view switch and refresh only appear when there is something to show; the add
            // button below is always there.
            if (locations.isNotEmpty()) {
                // The switch shows the view it switches to.
                val other = if (compact) "full" else "compact"
                // The description names the view a tap leads to, matching the glyph of that view.
                IconButton(
                    onClick = { onView(other) },
                    modifier = Modifier.semantics { contentDescription = if (compact) "Великі картки" else "Дрібні картки" },
                ) { GlyphIcon(if (compact) Glyph.ROWS else Glyph.GRID, Palette.text) }
                // Disabled while refreshing, so this button cannot start a second refresh; the 18
                // dp spinner takes the icon's place until refreshing turns false.
                IconButton(onClick = onRefresh, enabled = !refreshing) {
                    if (refreshing) CircularProgressIndicator(Modifier.size(18.dp), color = Palette.gold, strokeWidth = 2.dp)
                    else Icon(Icons.Filled.Refresh, contentDescription = "Оновити", tint = Palette.gold)
                }
            }
            // Adding stays reachable even with no locations, next to the empty state's own way in.
            IconButton(onClick = onAdd) { Icon(Icons.Filled.Add, contentDescription = "Додати локацію", tint = Palette.gold) }
        }
        // The banner sits between the header and the grid, so it shifts the cards down rather than
        // covering them.
        if (batteryRestricted) BatteryBanner(onAllowBattery)
        // With no locations there is no grid at all, and the empty state takes the remaining
        // height instead.
        if (locations.isEmpty()) {
            EmptyState(onAdd, Modifier.weight(1f))
        } else LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A location under an emergency is drawn in its emergency look; the others as cards of
            // the chosen view, with today's mismatches.
            items(sorted, key = { it.id }, span = { GridItemSpan(if (compact) 1 else maxLineSpan) }) { location ->
                val emergency = emergencyOf(location, emergencies)
                // The lambdas capture this item's location, so the shared cards call back without
                // knowing about the location list.
                val star = { onStar(location) }
                val openMenu = { menuFor.value = location.id }
                val open = { onOpen(location) }
                // An emergency takes precedence over the schedule: the emergency card gets no
                // mismatches and does not use the card's Moment.
                if (emergency != null) {
                    // EmergencyCard reads LocalEmergencyLook.current, so the look must be provided
                    // around it here.
                    CompositionLocalProvider(LocalEmergencyLook provides lookOf(emergency)) {
                        EmergencyCard(location, regions[location.region], now, compact = compact, star, openMenu, open)
                    }
                } else {
                    // A location with no entry in mismatches gets an empty list, so its cards draw
                    // no mismatch marks.
                    val against = mismatches[location.id] ?: emptyList()
                    // The compact and the full card receive the same arguments; they differ only
                    // in layout.
                    if (compact) CompactCard(location, regions[location.region], now, against, star, openMenu, open)
                    else LocationCard(location, regions[location.region], now, against, star, openMenu, open)
                }
            }
        }
    }

    // A location removed meanwhile closes its menu.
    val menuLocation = locations.find { it.id == menuFor.value }
    // The menu closes itself before starting a rename or a removal, so the menu and the rename
    // dialog are never open together.
    if (menuLocation != null) CardMenu(
        menuLocation,
        onRename = {
            menuFor.value = null
            renaming = menuLocation.id
        },
        onRemove = {
            menuFor.value = null
            onRemove(menuLocation)
        },
        onClose = { menuFor.value = null },
    )
    // The rename dialog is cleared before onRename is called, and the caller receives a copy that
    // differs only in name.
    val renamed = locations.find { it.id == renaming }
    if (renamed != null) RenameDialog(
        renamed.name,
        onRename = { name ->
            renaming = null
            onRename(renamed.copy(name = name))
        },
        onClose = { renaming = null },
    )
}

/** A card's menu: rename or remove the location. */
@Composable
private fun CardMenu(location: Location, onRename: () -> Unit, onRemove: () -> Unit, onClose: () -> Unit) {
    // The menu lines sit in the dialog's text slot, and the single confirm button only closes it,
    // serving as cancel.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${location.icon} ${location.name}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                // Renaming does not act here; it hands over to the rename dialog through
                // HomeScreen's onRename.
                MenuLine("Перейменувати", Palette.text, onRename)
                // Removal is drawn in red and calls onRemove with no confirmation step of its own.
                MenuLine("Видалити", Palette.red, onRemove)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Скасувати") } },
        containerColor = Palette.card,
    )
}

/**
 * clip comes before clickable so the ripple keeps the rounded corners, and padding comes after, so
 * the whole padded line responds to a tap.
 */
@Composable
private fun MenuLine(label: String, colour: Color, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        color = colour, fontSize = 16.sp,
    )
}

/** Android may put the app to sleep: the banner leads to the background-work settings. */
@Composable
private fun BatteryBanner(onAllowBattery: () -> Unit) {
    // The whole banner is one tap target; the gold tint is drawn behind the inner padding.
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp).tinted(Palette.gold, RoundedCornerShape(12.dp))
            .clickable(onClick = onAllowBattery).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gear and the title use onTinted(Palette.gold), the text colour that goes with the
        // gold tint.
        GlyphIcon(Glyph.GEAR, onTinted(Palette.gold))
        // weight(1f) lets the text take all the width left beside the 20 dp gear.
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text("Телефон обмежує роботу у фоні", color = onTinted(Palette.gold), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("Сповіщення можуть запізнюватися. Налаштувати ›", color = Palette.muted, fontSize = 12.sp)
        }
    }
}

/** The card's top line: icon, name and queue, the star and the menu. */
@Composable
private fun CardHead(location: Location, small: Boolean, onStar: () -> Unit, onOpenMenu: () -> Unit) {
    // Tap targets are 30 dp on small cards and 36 dp on full ones; the 6 dp inner padding leaves
    // icons of 18 and 24 dp.
    val tap = if (small) 30.dp else 36.dp
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon box shrinks from 40 dp to 30 dp on small cards, in step with the smaller name
        // text.
        IconBox(location.icon, if (small) 30.dp else 40.dp)
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(
                location.name, fontSize = if (small) 14.sp else 16.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Only groupNumber's result is shown, one line at most, so a long value cannot push
            // the name away.
            Text("черга ${groupNumber(location.group)}", color = Palette.muted, fontSize = 12.sp, maxLines = 1)
        }
        // A filled gold star marks the starred location, which HomeScreen sorts first.
        Icon(
            if (location.pinned) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = if (location.pinned) "Головна" else "Показувати на «Головній»",
            modifier = Modifier.size(tap).clip(CircleShape).clickable(onClick = onStar).padding(6.dp),
            tint = if (location.pinned) Palette.gold else Palette.muted,
        )
        // The menu button only reports the tap; HomeScreen decides which menu opens.
        Icon(
            Icons.Filled.MoreVert, contentDescription = "Меню",
            modifier = Modifier.size(tap).clip(CircleShape).clickable(onClick = onOpenMenu).padding(6.dp),
            tint = Palette.muted,
        )
    }
}

/** A location in the full view: the state now, what comes next, and the day's hours as bars. */
@Composable
private fun LocationCard(
    location: Location,
    region: RegionData?,
    now: LocalDateTime,
    against: List<Mismatch>,
    onStar: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpen: () -> Unit,
) {
    // A region with no snapshot gives a null snapshot; momentOf receives it as is, and hours stays
    // null, so no bars are drawn.
    val snapshot = region?.snapshot
    val moment = momentOf(snapshot, location.group, now)
    val hours = snapshot?.hours(now.toLocalDate(), location.group)
    // The last ongoing mismatch, if any, is the one the status pill shows against the schedule.
    val ongoing = against.lastOrNull { it.ongoing }
    // cardWords gives both lines at once; sub may be empty.
    val (headline, sub) = cardWords(moment, region, location.group, now)
    // Full cards use 12 dp of inner padding, compact ones 10 dp.
    CardBox(moment, onOpen, 12.dp) {
        // false selects the large head.
        CardHead(location, false, onStar, onOpenMenu)
        // The pill and the words share one line, so the words are cut short with an ellipsis
        // rather than wrapped.
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // With an unknown moment the pill is left out unless a mismatch is ongoing, and then
            // only the mismatch is there to show.
            if (moment != Moment.Unknown || ongoing != null) StatusPill(moment is Moment.Off, against = ongoing)
            // The sub line joins with " · " only when it has text; the two leading spaces separate
            // the words from the pill.
            Text(
                "  $headline" + (if (sub.isNotEmpty()) " · $sub" else ""),
                color = Palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The minute of the day marks now on the bars, for example 14:35 → 14 × 60 + 35 = 875.
        if (hours != null) HourBars(hours, now.hour * 60 + now.minute, height = 30.dp, interactive = false, against = against)
    }
}

/** A location in the compact grid: the state now and the time left, over a thin day bar. */
@Composable
private fun CompactCard(
    location: Location,
    region: RegionData?,
    now: LocalDateTime,
    against: List<Mismatch>,
    onStar: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpen: () -> Unit,
) {
    // Same inputs as LocationCard, drawn smaller and stacked rather than on one line.
    val snapshot = region?.snapshot
    val moment = momentOf(snapshot, location.group, now)
    val hours = snapshot?.hours(now.toLocalDate(), location.group)
    val ongoing = against.lastOrNull { it.ongoing }
    val (headline, sub) = cardWords(moment, region, location.group, now)
    CardBox(moment, onOpen, 10.dp) {
        CardHead(location, true, onStar, onOpenMenu)
        // Same rule as the full card: no pill for an unknown moment unless a mismatch is ongoing.
        if (moment != Moment.Unknown || ongoing != null) {
            StatusPill(moment is Moment.Off, Modifier.padding(top = 6.dp), against = ongoing)
        }
        // The headline gets its own 18 sp line here, with the sub line below it in up to two
        // lines.
        Text(headline, Modifier.padding(top = 4.dp), fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (sub.isNotEmpty()) Text(sub, color = Palette.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The thin day bar gets the same minute of the day as the full card's hour bars.
        if (hours != null) DayBar(hours, now.hour * 60 + now.minute, Modifier.padding(top = 8.dp), height = 8.dp)
    }
}

/**
 * A location under an emergency, in the emergency's look: the schedule is not in force. [compact]
 * leaves the schedule out (the compact grid); otherwise its bars are shown faded.
 */
@Composable
private fun EmergencyCard(
    location: Location,
    regionData: RegionData?,
    now: LocalDateTime,
    compact: Boolean,
    onStar: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpen: () -> Unit,
) {
    // The look comes from the LocalEmergencyLook that HomeScreen provides from lookOf(emergency).
    val look = LocalEmergencyLook.current
    val shape = RoundedCornerShape(16.dp)
    // The hours are read even though the schedule is not in force, only to be drawn faded.
    val hours = regionData?.snapshot?.hours(now.toLocalDate(), location.group)
    // Same 16 dp shape as CardBox, but the colours come from the emergency look; the border is the
    // look's colour at alpha Palette.frame.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(look.card)
            .border(1.dp, look.colour.copy(alpha = Palette.frame), shape)
            .clickable(onClick = onOpen).padding(if (compact) 10.dp else 12.dp),
    ) {
        // In the compact grid the head uses its small sizes.
        CardHead(location, compact, onStar, onOpenMenu)
        // The pill and the hint replace the moment's pill and words that the other cards show.
        EmergencyPill(Modifier.padding(top = 8.dp))
        Text(EMERGENCY_HINT, Modifier.padding(top = 4.dp), color = Palette.muted, fontSize = 12.sp)
        // Faded bars appear only in the full view and only when the snapshot holds today's hours
        // for the queue; mismatches are not passed.
        if (!compact && hours != null) {
            HourBars(hours, now.hour * 60 + now.minute, faded = true, height = 30.dp, interactive = false)
        }
    }
}

/** The card's frame, filled by the state now: green with light, red without, plain when unknown. */
@Composable
private fun CardBox(
    moment: Moment,
    onOpen: () -> Unit,
    padding: Dp,
    content: @Composable () -> Unit,
) {
    // The shape is used for the clip, the background and the border alike, so all three share the
    // same corners.
    val shape = RoundedCornerShape(16.dp)
    // Only Off and Unknown have their own colours; every other moment, Clear included, falls to
    // the green pair.
    val (fill, outline) = when (moment) {
        is Moment.Off -> Palette.cardOff to Palette.outline
        Moment.Unknown -> Palette.card to Palette.outline
        else -> Palette.cardOn to Palette.outlineOn
    }
    // clickable comes before padding, so the whole card, padding included, opens the location.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(fill).border(1.dp, outline, shape)
            .clickable(onClick = onOpen).padding(padding),
    ) { content() }
}

/** The card's two lines: when the state changes, and how long till then. */
private fun cardWords(moment: Moment, region: RegionData?, group: String, now: LocalDateTime): Pair<String, String> =
    when (moment) {
        is Moment.Off -> "до ${hm(moment.until)}" to "ще ${shortDuration(moment.minutesLeft)}"
        is Moment.On -> "до ${hm(moment.nextStart)}" to "відключення через ${shortDuration(moment.minutesUntil)}"
        // With no outages ahead, the sub line is whatever clearText makes of the snapshot for the
        // group and date.
        Moment.Clear -> "без відключень" to clearText(region?.snapshot, group, now.toLocalDate())
        // Without a known moment the headline comes from noScheduleWords; the sub line names a
        // failed update only when the region carries a non-empty error, and stays empty when the
        // region is null.
        Moment.Unknown -> noScheduleWords(region?.snapshot, now.toLocalDate(), true).first to
            (if (!region?.error.isNullOrEmpty()) "не вдалося оновити" else "")
    }

/** An end at midnight reads 24:00, the close of the day. */
private fun hm(time: LocalDateTime): String = if (time.toLocalTime() == LocalTime.MIDNIGHT) "24:00" else time.format(HM)

/** One of the screen's icons, drawn in [tint] on a 24-unit grid. */
@Composable
private fun GlyphIcon(glyph: Glyph, tint: Color, modifier: Modifier = Modifier) {
    // Every glyph is drawn in a 20 dp square; u is a 24th of its smaller side, so all figures
    // below are in grid units.
    Canvas(modifier.size(20.dp)) {
        val u = size.minDimension / 24f
        // Every cell shares a corner radius of 2 units.
        val r = CornerRadius(2f * u)
        // cell takes its position and size in grid units and scales them by u.
        fun cell(x: Float, y: Float, w: Float, h: Float) = drawRoundRect(tint, Offset(x * u, y * u), Size(w * u, h * u), r)
        when (glyph) {
            // Four 8-unit squares at 3 and 13 on each axis, leaving a 2-unit gap and spanning 3 to
            // 21.
            Glyph.GRID -> for (x in 0..1) for (y in 0..1) cell(3f + x * 10f, 3f + y * 10f, 8f, 8f)
            // Three 18 × 4 bars at y 3, 10 and 17, the last ending at 21.
            Glyph.ROWS -> for (y in 0..2) cell(3f, 3f + y * 7f, 18f, 4f)
            // A wide row over two cells.
            Glyph.HYBRID -> {
                // One 18 × 8 bar across the top, from y 3 to 11.
                cell(3f, 3f, 18f, 8f)
                // Two 8-unit squares at y 13 below it, ending at 21.
                for (x in 0..1) cell(3f + x * 10f, 13f, 8f, 8f)
            }
            // rotate turns about the canvas centre, so each tooth, 3 units wide and centred on x
            // 12, takes its turn at every 45 degrees.
            Glyph.GEAR -> {
                // Eight teeth around a ring.
                for (i in 0 until 8) rotate(i * 45f) { cell(10.5f, 1.5f, 3f, 5f) }
                // The ring has radius 6.5 and a 3-unit stroke, covering 5 to 8 units from the
                // centre; the teeth reach in to 5.5 units, so they overlap the ring.
                drawCircle(tint, 6.5f * u, style = Stroke(width = 3f * u))
            }
        }
    }
}
