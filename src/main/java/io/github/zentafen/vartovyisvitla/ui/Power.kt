package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.FeedKind
import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.byDayFirst
import io.github.zentafen.vartovyisvitla.core.groupNumber
import io.github.zentafen.vartovyisvitla.core.mismatches
import io.github.zentafen.vartovyisvitla.core.townOf
import io.github.zentafen.vartovyisvitla.data.Lab
import io.github.zentafen.vartovyisvitla.data.Location
import java.time.LocalDateTime

/**
 * Канали, з яких локація чує фактичне світло: ті, що лабораторія обрала для її міста й черги
 * ([Lab.pickedPower]). Порожньо, коли «Де є світло» вимкнено або місто не визначити.
 */
private fun powerChannels(location: Location, lab: Lab, rules: FeedRules): List<String> {
    if (!lab.power) return emptyList()
    val town = townOf(location.region, location.town, location.place, rules) ?: return emptyList()
    return lab.pickedPower(location.region, town, groupNumber(location.group), rules)
}

/**
 * Події фактичного світла локації (POWER_OFF / POWER_ON), анульовані теж. За кожен день говорить
 * перший обраний канал, що має події цього дня.
 */
fun powerOf(location: Location, events: List<FeedEvent>, lab: Lab, rules: FeedRules): List<FeedEvent> =
    byDayFirst(powerChannels(location, lab, rules).map { channel ->
        events.filter {
            it.channel == channel && (it.kind == FeedKind.POWER_OFF || it.kind == FeedKind.POWER_ON) &&
                // The rules channel reports several places by hashtag; a bot speaks for its own house.
                (channel != rules.powerChannel || it.place == location.place)
        }
    })

/** Канал, з якого локація чує світло зараз: той, що говорить за останній день, або перший обраний. */
fun powerChannelOf(location: Location, events: List<FeedEvent>, lab: Lab, rules: FeedRules): String? =
    powerOf(location, events, lab, rules).lastOrNull()?.channel
        ?: powerChannels(location, lab, rules).firstOrNull()

/** Назва цього каналу для людей; порожньо, коли світло не чути ні з якого. */
fun powerSourceName(location: Location, events: List<FeedEvent>, lab: Lab, rules: FeedRules): String {
    val channel = powerChannelOf(location, events, lab, rules) ?: return ""
    return lab.bots.firstOrNull { it.name == channel }?.title ?: rules.channelName(channel)
}

/** Подія води так, як її чути в області [region]: лише ця область, а в заголовку — джерело. */
fun waterAsHeard(event: FeedEvent, region: String, rules: FeedRules): FeedEvent =
    event.copy(regions = listOf(region), title = "${event.title} \u00b7 ${rules.channelName(event.channel)}")

/**
 * Розбіжності фактичного світла з графіком [hours] сьогодні до поточної хвилини; без графіка —
 * жодних.
 */
fun todayMismatches(
    location: Location,
    hours: List<String>?,
    events: List<FeedEvent>,
    lab: Lab,
    rules: FeedRules,
    now: LocalDateTime,
): List<Mismatch> {
    if (hours == null) return emptyList()
    return mismatches(hours, powerOf(location, events, lab, rules), now.toLocalDate(), now.hour * 60 + now.minute)
}
