package io.github.zentafen.vartovyisvitla.core

import java.time.LocalDateTime

private const val DISTRICT = "district:"
private const val RAION = "raion:"
private const val TOWN = "town:"

/**
 * Kyiv's administrative districts with the stems that identify each by name. `leftBank` marks the
 * ones a «лівий берег» alert covers; the rest are what a «правий берег» alert covers.
 */
val KYIV_DISTRICTS = listOf(
    KyivDistrict("Голосіївський", listOf("голосиивськ", "голосиевськ"), leftBank = false),
    KyivDistrict("Дарницький", listOf("дарницьк"), leftBank = true),
    KyivDistrict("Деснянський", listOf("деснянськ"), leftBank = true),
    KyivDistrict("Дніпровський", listOf("днипровськ"), leftBank = true),
    KyivDistrict("Оболонський", listOf("оболонськ"), leftBank = false),
    KyivDistrict("Печерський", listOf("печерськ"), leftBank = false),
    KyivDistrict("Подільський", listOf("подильськ"), leftBank = false),
    KyivDistrict("Святошинський", listOf("святошинськ"), leftBank = false),
    KyivDistrict("Солом'янський", listOf("соломянськ"), leftBank = false),
    KyivDistrict("Шевченківський", listOf("шевченкивськ"), leftBank = false),
)

/** The Kyiv district named after the last «—» of an address, `""` when it names none of them. */
fun districtOfStreet(street: String): String {
    val key = townKey(street.substringAfterLast('—', ""))
    return KYIV_DISTRICTS.firstOrNull { district -> district.stems.any { startsWord(key, it) } }?.name ?: ""
}

/** Oblast centres by region: the forms a headline names the town by, the town and its raion. */
private val CENTRES = mapOf(
    "dnipro" to Centre(listOf("дніпро", "дніпрі", "дніпра"), town = "Дніпро", raion = "Дніпровський"),
    "odesa" to Centre(listOf("одеса", "одесі", "одеси"), town = "Одеса", raion = "Одеський"),
)

/** The raion under its old Dnipropetrovsk name, matched in the town key of a headline. */
private val OLD_DNIPRO_RAION = Regex("(^|[^\\p{L}])днипропетровськ\\p{L}* район")

/**
 * The places an emergency headline covers, as labels. For Kyiv the headline names districts or a
 * bank of the river, and a bank stands for every district on it. Elsewhere it names raions, and in
 * a region with a listed oblast centre it can also name that town or its raion.
 */
fun emergencyPlaces(headline: String, region: String, raions: List<String>): Set<String> {
    val whole = headline.lowercase()
    // Stems and raion keys are matched against the townKey form. Bank phrases and centre forms are
    // matched against plain lowercase text.
    val head = townKey(headline)
    if (region == "kyiv") {
        val right = "правий берег" in whole || "правому березі" in whole || "правобереж" in whole
        val left = "лівий берег" in whole || "лівому березі" in whole || "лівобереж" in whole
        val named = KYIV_DISTRICTS.filter { district -> district.stems.any { startsWord(head, it) } }
        // Naming both banks, or neither, adds no districts beyond those named.
        val sides = when {
            right && !left -> KYIV_DISTRICTS.filterNot { it.leftBank }
            left && !right -> KYIV_DISTRICTS.filter { it.leftBank }
            else -> emptyList()
        }
        return (named + sides).map { DISTRICT + it.name }.toSet()
    }
    // A raion is named when the headline has a word starting with its key without the adjective ending.
    val named = raions.filter { it.isNotEmpty() && startsWord(head, townKey(it).removeSuffix("ий")) }
    val places = named.map { RAION + it }.toMutableSet()
    CENTRES[region]?.let { centre ->
        if (centre.forms.any { hasWord(whole, it) }) places.add(TOWN + centre.town)
        // The phrase adds the centre's raion, not the town itself.
        if ("обласного центру" in whole || OLD_DNIPRO_RAION.containsMatchIn(head)) places.add(RAION + centre.raion)
    }
    return places
}

/**
 * The places of a location: its district in Kyiv, elsewhere the town and the raion of every known
 * town with the same name.
 */
fun locationPlaces(region: String, town: String?, district: String, towns: List<TownName>): Set<String> {
    if (region == "kyiv") return if (district.isEmpty()) emptySet() else setOf(DISTRICT + district)
    if (town.isNullOrEmpty()) return emptySet()
    // Names are compared by townKey, so one town name can yield the raions of several towns.
    val raions = towns.filter { townKey(it.name) == townKey(town) && it.raion.isNotEmpty() }.map { RAION + it.raion }
    return (raions + (TOWN + town)).toSet()
}

/**
 * Whether an event's places meet a location's places. An event that names no place reaches every
 * location, and so does any Kyiv event for a location with no district.
 */
fun touches(places: Collection<String>, region: String, here: Set<String>): Boolean {
    if (places.isEmpty()) return true
    if (region == "kyiv" && here.isEmpty()) return true
    return here.any { it in places }
}

/**
 * The emergencies of a region still standing at `now`: each end lifts the alerts it shares a place
 * with, and an alert older than `holdHours` is dropped.
 */
fun activeEmergencies(
    events: List<FeedEvent>, region: String, now: LocalDateTime, holdHours: Long,
    placesOf: (FeedEvent) -> Set<String>,
): List<FeedEvent> {
    val standing = mutableListOf<FeedEvent>()
    for (event in events.filter { it.isEmergency && region in it.regions }.sortedWith(EVENT_ORDER)) {
        if (event.kind == FeedKind.EMERGENCY_ON) {
            standing.add(event)
            continue
        }
        // An end without places, or an alert without places, always matches; otherwise a shared place is needed.
        val ends = placesOf(event)
        // One end can lift several standing alerts, but only ones earlier in EVENT_ORDER.
        standing.removeAll { candidate ->
            ends.isEmpty() || placesOf(candidate).isEmpty() || placesOf(candidate).any { it in ends }
        }
    }
    // The hold runs from each alert's own time, and an alert expiring exactly at now is dropped.
    return standing.filter { LocalDateTime.parse(it.at).plusHours(holdHours).isAfter(now) }
}

/**
 * Builds the fresh and aged emergency spans from onset and end events.
 *
 * With `power` null a span lasts at most `freshHours` past its last onset; otherwise it can last
 * `holdHours`, unless power comes back sooner. `now` closes a span still running.
 */
fun emergencySpans(
    events: List<FeedEvent>,
    power: List<FeedEvent>?,
    now: LocalDateTime,
    freshHours: Long,
    holdHours: Long,
): EmergencySpans {
    val fresh = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
    val aged = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()
    // Void restorations never count. Sorting lets back() take the first restoration after the
    // onset.
    val restorations = (power ?: emptyList()).filter { it.kind == FeedKind.POWER_ON && !it.void }.map { LocalDateTime.parse(it.at) }.sorted()
    var onset: LocalDateTime? = null
    var last: LocalDateTime? = null
    // Only called while a span is open, and last is set together with onset, so it is never null
    // here. With power null the limit equals the fresh bound, so no aged part is ever produced.
    fun limit(): LocalDateTime = last!!.plusHours(if (power == null) freshHours else holdHours)
    fun back(): LocalDateTime? = restorations.firstOrNull { it.isAfter(onset!!) }
    fun close(recovered: LocalDateTime?) {
        val start = onset ?: return
        // The span ends at the earliest of its own end, the next power restoration, the limit and now.
        val end = listOfNotNull(recovered, back(), limit(), now)
            .min()
        // Example: onset and last at 10:00, freshHours 2, holdHours 6, power given but never back,
        // now 20:00. The end is 16:00, fresh is 10:00–12:00 and aged is 12:00–16:00.
        val freshLimit = last!!.plusHours(freshHours)
        // The fresh part ends at most freshHours after the last onset; the rest of the span is aged.
        val freshEnd = if (freshLimit.isBefore(end)) freshLimit else end
        if (freshEnd.isAfter(start)) fresh.add(start to freshEnd)
        if (end.isAfter(freshEnd)) aged.add(freshEnd to end)
        // Clearing onset makes a later end or the final close(null) a no-op until the next onset.
        onset = null
    }
    for (event in events.filter { it.isEmergency }.sortedWith(EVENT_ORDER)) {
        val at = LocalDateTime.parse(event.at)
        // Every emergency event other than EMERGENCY_OFF counts as an onset.
        if (event.kind == FeedKind.EMERGENCY_OFF) close(at) else {
            // An onset past the limit, or after power came back, starts a new span.
            if (onset != null) {
                // An onset exactly at the limit already starts a new span.
                if (at.isBefore(limit())) {
                    val back = back()
                    // Power back at or before this onset ends the open span at that restoration,
                    // and this onset opens a new one.
                    if (back != null && !back.isAfter(at)) close(null)
                } else close(null)
            }
            if (onset == null) onset = at
            last = at
        }
    }
    close(null)
    return EmergencySpans(fresh, aged)
}
