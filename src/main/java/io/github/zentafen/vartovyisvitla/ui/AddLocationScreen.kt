/*
 * Drives a three-step wizard that builds a Location: pick a region, then a queue (group), then a
 * name and icon. The current step is never stored; it follows from which saved strings are still
 * empty. AddLocationScreen holds all step state and swaps its body between the Choices region
 * list, a queue picker and the naming form, and back navigation clears that state in reverse
 * order. For the "kyiv" region the queue step is KyivQueueSearch, which searches streets and
 * houses through AddressSearch, loads houses in a coroutine via pickStreet, and reports the chosen
 * group and the street's district upward. Queue lists come from the regions map passed in by the
 * caller, so a region without groups shows a loading or error text until that map changes.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.REGIONS
import io.github.zentafen.vartovyisvitla.core.districtOfStreet
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.regionTitle
import io.github.zentafen.vartovyisvitla.core.sortedGroups
import io.github.zentafen.vartovyisvitla.data.AddressHouse
import io.github.zentafen.vartovyisvitla.data.AddressSearch
import io.github.zentafen.vartovyisvitla.data.AddressStreet
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.RegionData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Екран створення локації.
 * Послідовні кроки: регіон → черга (для Києва — також пошук за адресою) → назва та іконка.
 * [onSave] отримує готову локацію.
 */

/** Макс. довжина назви локації. */
const val MAX_NAME_LENGTH = 16

/** Набір іконок для вибору. */
val LOCATION_ICONS = listOf(
    "\uD83C\uDFE0", // 🏠
    "\uD83C\uDFE2", // 🏢
    "\uD83D\uDCBC", // 💼
    "\uD83D\uDCCD", // 📍
    "\uD83C\uDF74", // 🍴
    "\uD83D\uDED2", // 🛒
    "\uD83C\uDFCB", // 🏋
    "\uD83D\uDE97", // 🚗
    "\uD83C\uDFEB", // 🏫
    "❤", // ❤
    "\uD83C\uDFE1", // 🏡
    "\uD83C\uDFD8", // 🏘
    "\uD83C\uDFEC", // 🏬
    "\uD83C\uDFEA", // 🏪
    "\uD83C\uDFED", // 🏭
    "\uD83C\uDFE5", // 🏥
    "\uD83C\uDFE8", // 🏨
    "\uD83C\uDFDB", // 🏛
    "⛪", // ⛪
    "\uD83C\uDFD7", // 🏗
    "\uD83C\uDFDE", // 🏞
    "\uD83D\uDC75", // 👵
    "\uD83D\uDC36", // 🐶
    "\uD83C\uDF33", // 🌳
    "\uD83C\uDFD6", // 🏖
    "⚽", // ⚽
    "\uD83C\uDF93", // 🎓
    "\uD83D\uDD27", // 🔧
    "\uD83D\uDCA1", // 💡
    "⭐", // ⭐
)

/**
 * Shows the step selected by the saved state: an empty region shows the region list, a set region
 * with an empty group shows the queue step, and both set shows the naming form. onRegionChosen
 * fires right after a region is picked, and this screen only reads regions[region], so the queue
 * step updates when the caller passes a new map. onSave gets one Location from the Save button.
 * onClose runs from the close button or when back is pressed with nothing left to undo.
 */
@Composable
fun AddLocationScreen(
    regions: Map<String, RegionData>,
    onRegionChosen: (String) -> Unit,
    onSave: (Location) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All step state uses rememberSaveable, so the wizard survives configuration changes. An empty
    // string means "not chosen yet" for region and group, and that is what the step selection
    // below tests.
    var region by rememberSaveable { mutableStateOf("") }
    var group by rememberSaveable { mutableStateOf("") }
    // district is filled only by the Kyiv street search and is used only when the saved region is
    // "kyiv".
    var district by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // The icon defaults to the first entry of LOCATION_ICONS, so a saved Location has an icon even
    // if the user never taps one.
    var icon by rememberSaveable { mutableStateOf(LOCATION_ICONS.first()) }

    // Назад: спершу скидає чергу, потім регіон, і лише тоді закриває екран.
    fun stepBack() {
        // Clearing group first returns from the naming form to the queue step and keeps the
        // region. Name and icon stay as typed, so they reappear if a queue is chosen again.
        if (group.isNotEmpty()) {
            group = ""
            return
        }
        if (region.isNotEmpty()) {
            region = ""
            return
        }
        onClose()
    }

    // BackHandler is always enabled here, so system back never leaves the screen directly. It goes
    // through stepBack and reaches onClose only from the region list.
    BackHandler(onBack = ::stepBack)

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header back arrow appears only when there is a step to undo. On the region list
            // only the close button remains.
            if (region.isNotEmpty()) {
                IconButton(onClick = ::stepBack) { Text("\u2039", fontSize = 22.sp) }
            }
            Text(
                text = when {
                    // The title follows the deepest chosen step: the queue number once a group is
                    // set, otherwise the region title, otherwise the prompt.
                    group.isNotEmpty() -> "Черга ${groupNumber(group)}"
                    region.isNotEmpty() -> regionTitle(region)
                    else -> "Обери регіон"
                },
                fontSize = 20.sp,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
            // The close button calls onClose directly. It skips the step-by-step unwinding of
            // stepBack and drops every choice made so far.
            IconButton(onClick = onClose) { Text("\u2715") }
        }

        if (region.isEmpty()) {
            // Each option pairs a region id, which is saved later as region, with its display
            // title. Choosing one sets region, which moves the screen to the queue step on the
            // next recomposition.
            Choices(
                REGIONS.map { it.id to it.title },
                onChoose = { chosen ->
                    region = chosen
                    onRegionChosen(chosen)
                },
            )
        } else if (group.isEmpty()) {
            // data is null when the caller has no entry for this region yet. Every access below is
            // null-safe and falls through to an empty list.
            val data = regions[region]
            val sched = data?.snapshot
            // Group names come from the snapshot's groupNames keys when that map is non-empty.
            // Otherwise they are collected from every day's keys and deduplicated. For example,
            // empty groupNames with days {d1: {A, B}, d2: {B, C}} gives [A, B, C] before sorting.
            val groups = sched?.groupNames?.keys?.takeIf { it.isNotEmpty() }
                ?: sched?.days?.values?.flatMap { it.keys }?.distinct()
                ?: emptyList()
            val sortedGroups = sortedGroups(groups)

            // Kyiv gets the address search only once groups exist, so the search never offers
            // queues before the schedule is known. Other regions get the plain list.
            if (sortedGroups.isNotEmpty() && region == "kyiv") {
                KyivQueueSearch(sortedGroups, onDistrict = { district = it }, onChoose = { group = it })
            } else if (sortedGroups.isNotEmpty()) {
                Text(
                    text = "Обери номер своєї черги:",
                    modifier = Modifier.padding(vertical = 6.dp),
                    color = Palette.muted,
                )
                Choices(sortedGroups.map { it to groupNumber(it) }, onChoose = { group = it })
            } else if (!regions[region]?.error.isNullOrEmpty()) {
                // The error text is shown only when there are no groups and the region's
                // RegionData carries a non-empty error. With no groups and no error, the screen
                // assumes loading is still in progress.
                Text(
                    text = "Не вдалося завантажити черги цього регіону. Перевір інтернет і спробуй ще раз.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = Palette.gold,
                )
            } else {
                // A region that has no entry in regions at all also lands here, because a null
                // error counts as empty.
                Text(
                    text = "Завантажую черги…",
                    modifier = Modifier.padding(top = 12.dp),
                    color = Palette.muted,
                )
            }
        } else {
            Text(
                text = "Дай назву локації",
                modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                color = Palette.muted,
            )
            // take truncates pasted text to the first MAX_NAME_LENGTH UTF-16 chars, so the counter
            // never exceeds the limit. An emoji in the name uses two of those chars.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(MAX_NAME_LENGTH) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Дім, робота…") },
                singleLine = true,
                supportingText = { Text("${name.length} / $MAX_NAME_LENGTH") },
            )

            Text(
                text = "Обери іконку:",
                modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
                color = Palette.muted,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selection compares icon strings by value. Unselected tiles get a zero-width
                // border in the card colour, so only the chosen tile shows a gold outline.
                for (em in LOCATION_ICONS) {
                    val selected = em == icon
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Palette.card)
                            .border(
                                width = if (selected) 2.dp else 0.dp,
                                color = if (selected) Palette.gold else Palette.card,
                                shape = RoundedCornerShape(12.dp),
                            )
                            .clickable { icon = em },
                    ) {
                        Text(em, fontSize = 24.sp)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // Save trims the name, and a blank result falls back to the same "Черга" text the
            // header shows for this queue. The stored group is the raw group name, not its
            // displayed number.
            Button(
                onClick = {
                    val trimmed = name.trim()
                    onSave(Location(
                        name = trimmed.ifEmpty { "Черга ${groupNumber(group)}" },
                        region = region,
                        group = group,
                        icon = icon,
                        // Район вулиці зберігається лише для Києва.
                        district = if (region == "kyiv") district else "",
                    ))
                },
                modifier = Modifier.align(Alignment.End),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.gold, contentColor = Palette.ink),
            ) { Text("Зберегти") }
        }
    }
}

/**
 * Pick a [street]: report its district via [onDistrict], show it in the field, reset the house choice
 * and load the street's houses in the background via [AddressSearch.houses]. Failures are logged and
 * reported via [setFailed].
 */
private fun pickStreet(
    onDistrict: (String) -> Unit,
    scope: CoroutineScope,
    street: AddressStreet,
    setStreet: (AddressStreet) -> Unit,
    setStreetText: (String) -> Unit,
    setHouses: (List<AddressHouse>?) -> Unit,
    setHouse: (AddressHouse?) -> Unit,
    setHouseText: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    setFailed: (Boolean) -> Unit,
) {
    // The picked street's name is logged to Journal under the "Address" tag.
    Journal.info("Address", "street picked: ${street.name}")
    // The district is derived from the street name before loading starts, so the caller receives
    // it even if loading houses fails.
    onDistrict(districtOfStreet(street.name))
    setStreet(street)
    setStreetText(street.name)
    // Houses, house and house text are reset before the load begins. The house field, which is
    // shown only while houses is non-null, disappears until the new list arrives, and no house
    // from the previous street stays selected.
    setHouses(null)
    setHouse(null)
    setHouseText("")
    // The coroutine runs in the scope passed by the caller. Cancelling that scope stops the load.
    scope.launch {
        setBusy(true)
        try {
            // failed is cleared only after a successful load.
            setHouses(AddressSearch.houses(street))
            setFailed(false)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope stops the coroutine instead of being
            // recorded as a site failure. The finally block still resets busy in both cases.
            if (e is CancellationException) throw e
            Journal.error("Address", "houses of ${street.name} not found: $e"); setFailed(true)
        } finally { setBusy(false) }
    }
}

/**
 * Kyiv queue search: type a street -> [AddressSearch] suggests streets -> pick one, then its house ->
 * the house's queues that exist in [groups] are offered. If the site fails, or the user asks for it,
 * the plain list of [groups] is shown instead.
 */
@Composable
private fun KyivQueueSearch(
    groups: List<String>,
    onDistrict: (String) -> Unit = {},
    onChoose: (String) -> Unit,
) {
    // This scope belongs to this composable, so house loads started through pickStreet are
    // cancelled when the search leaves composition.
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Typed texts, failed and manual use rememberSaveable and survive recreation. Result lists and
    // picked objects use plain remember and are lost. After recreation the field keeps its text,
    // street is null, and the effect below searches again.
    var streetText by rememberSaveable { mutableStateOf("") }
    var streets by remember { mutableStateOf<List<AddressStreet>>(emptyList()) }
    var street by remember { mutableStateOf<AddressStreet?>(null) }   // picked street
    var houses by remember { mutableStateOf<List<AddressHouse>?>(null) }  // street's houses
    var houseText by rememberSaveable { mutableStateOf("") }
    var house by remember { mutableStateOf<AddressHouse?>(null) }     // picked house
    var busy by remember { mutableStateOf(false) }
    var failed by rememberSaveable { mutableStateOf(false) }
    // Once failed or manual is true, the street and house fields are replaced by the plain group
    // list.
    var manual by rememberSaveable { mutableStateOf(false) }        // "I know my queue" picker

    // ≥2 chars and no picked street -> debounced street search.
    LaunchedEffect(streetText, street) {
        // The effect restarts whenever streetText or street changes and cancels the previous run
        // during its delay. Typing "Хре" and then "Хрещ" within 400 ms therefore sends only one
        // request, for "Хрещ". Picking a street clears the suggestions without a request.
        if (street != null || streetText.trim().length < 2) { streets = emptyList(); return@LaunchedEffect }
        delay(400)
        busy = true
        // Cancellation is handled as in pickStreet. A superseded search is not reported as a
        // failure.
        try { streets = AddressSearch.streets(streetText.trim()); failed = false }
        catch (e: Exception) { if (e is CancellationException) throw e; Journal.error("Address", "streets of '${streetText.trim()}' not found: $e"); failed = true }
        finally { busy = false }
    }
    // queue number -> group name.
    val byCode = buildMap { for (gr in groups) put(groupNumber(gr), gr) }

    Column(Modifier.fillMaxWidth()) {
        // The failure view and the manual view share the same group list. Only the header differs:
        // a failure notice with an external link, or a link that sets manual back to false.
        if (failed || manual) {
            if (failed) {
                Text("Сайт bezsvitla.com.ua не відповів.", color = Palette.gold, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp))
                Text("Знайти свою чергу за адресою на bezsvitla.com.ua ↗", color = Palette.blue, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { uri.openUri("https://bezsvitla.com.ua/kyiv") }
                        .padding(vertical = 4.dp))
            } else {
                Text("‹ Знайти чергу за адресою", color = Palette.blue, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { manual = false }
                        .padding(vertical = 4.dp))
            }
            Text("Обери номер своєї черги:", color = Palette.muted, modifier = Modifier.padding(vertical = 6.dp))
            // A choice here passes the raw group name straight to onChoose and skips the address
            // steps.
            Choices(groups.map { it to groupNumber(it) }, onChoose)
        } else {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Text("Знайти чергу за адресою", color = Palette.muted, modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
                // Editing the street text drops the picked street, its houses and the picked
                // house. This hides the house field and lets the effect start a new search.
                OutlinedTextField(value = streetText, onValueChange = { streetText = it; street = null; houses = null; house = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Вулиця") },
                    placeholder = { Text("Напр. Хрещатик") },
                    singleLine = true)
                // Street suggestions as an inline list below the field.
                if (street == null) {
                    // At most eight suggestions are rendered. Each one calls pickStreet with
                    // setters that write this composable's own state.
                    streets.take(8).forEach { s ->
                        Text(s.name, fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { pickStreet(onDistrict, scope, street = s,
                                    setStreet = { street = it },
                                    setStreetText = { streetText = it },
                                    setHouses = { if (street == s) houses = it },
                                    setHouse = { house = it },
                                    setHouseText = { houseText = it },
                                    setBusy = { busy = it },
                                    setFailed = { failed = it }) }
                                .padding(horizontal = 4.dp, vertical = 8.dp))
                    }
                    // The not-found hint requires an empty result, no request in flight, and at
                    // least two trimmed characters, the same threshold the effect uses.
                    if (streets.isEmpty() && !busy && streetText.trim().length >= 2) Text("Такої вулиці не знайшов — спробуй іншу частину назви.", color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
                // houses is copied to a local so the non-null smart cast holds inside the block. A
                // delegated state property cannot be smart-cast.
                val hs = houses
                if (street != null && hs != null) {
                    Spacer(Modifier.height(8.dp))
                    // Typing in the house field clears house. The view then returns from the queue
                    // cards to the house chips, filtered by the new text.
                    OutlinedTextField(value = houseText, onValueChange = { houseText = it; house = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Будинок") },
                        placeholder = { Text("Напр. 12") },
                        singleLine = true)
                    val picked = house
                    if (picked == null) {
                        // Matching is a case-insensitive prefix on the house number. For example,
                        // "1" matches "1", "12" and "1А" but not "21". An empty query matches
                        // every house, and at most 24 chips are shown.
                        val q = houseText.trim().lowercase()
                        val matches = hs.filter { q.isEmpty() || it.number.lowercase().startsWith(q) }
                        FlowRow(modifier = Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (bh in matches.take(24)) DayChip(bh.number, selected = false, onClick = {
                                Journal.info("Address", "house picked: ${street?.name}, ${bh.number} -> ${bh.queues}")
                                house = bh
                                houseText = bh.number
                            })
                        }
                        // These texts separate a street with no houses at all from a query that
                        // matches none of them.
                        if (hs.isEmpty()) Text("Будинків цієї вулиці сайт не знає.", fontSize = 12.sp, color = Palette.muted)
                        else if (matches.isEmpty()) Text("Такого будинку на цій вулиці немає.", fontSize = 12.sp, color = Palette.muted)
                    } else {
                        // Only the house's queues that the loaded schedule knows.
                        val known = picked.queues.filter { byCode.containsKey(it) }
                        // byCode maps groupNumber() of each loaded group back to its name, and if
                        // two groups share a number, the later one wins. A house whose queues are
                        // all missing from that map gets a warning instead of cards.
                        if (known.isEmpty()) {
                            Text(
                                if (picked.queues.isEmpty()) "Черги цього будинку сайт ще не знає."
                                else "Черги ${picked.queues.joinToString()} у графіку ДТЕК немає.",
                                color = Palette.gold, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                        }
                        // Tapping a card maps the queue number back to the group name with
                        // getValue. It cannot throw here because known was filtered with
                        // containsKey.
                        for (code in known) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Palette.card)
                                    .border(1.5.dp, Palette.gold, RoundedCornerShape(12.dp))
                                    .clickable { onChoose(byCode.getValue(code)) }
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text("Черга $code", fontSize = 18.sp)
                                    // The street name is cut before " — ", so any suffix after
                                    // that separator is dropped from the subtitle. A name without
                                    // the separator is shown whole.
                                    Text("${street?.name?.substringBefore(" — ")}, ${picked.number}",
                                        color = Palette.muted, fontSize = 12.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                Text("Далі ›", color = Palette.gold, fontSize = 15.sp)
                            }
                        }
                    }
                }
                // busy is shared by the street search and the house load, so one indicator covers
                // both.
                if (busy) Text("⏳ Шукаю…", color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                Spacer(Modifier.height(10.dp))
                Text("дані: bezsvitla.com.ua ↗", color = Palette.muted, fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable { uri.openUri("https://bezsvitla.com.ua/kyiv") }
                        .padding(vertical = 2.dp))
                // Switching to manual keeps the typed street and loaded results in memory. Tapping
                // back to the address search shows them again.
                Text("Знаю свою чергу — обрати зі списку ›", color = Palette.blue, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { manual = true }
                        .padding(vertical = 4.dp))
            }
        }
    }
}

/** Reusable tappable list rows. */
@Composable
private fun Choices(options: List<Pair<String, String>>, onChoose: (String) -> Unit) {
    // Rows are keyed by the option value, so values must be unique within one list, because
    // LazyColumn rejects duplicate keys. onChoose receives that value; the label is for display
    // only.
    LazyColumn(
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = {
        items(options, key = { it.first }) { (value, label) ->
            Text(label, fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Palette.card)
                    .clickable { onChoose(value) }
                    .padding(horizontal = 14.dp, vertical = 12.dp))
        }
    })
}
