/*
 * Runs one pass over the watched feeds: rebuilds the kept events under the current rules, fetches
 * new posts from each source the lab switches on, and announces the fresh ones through Notifier
 * after checks on ticked sources, locations and earlier news. Fresh power outages wait in
 * app.feed's pending set and are announced on a later pass once their hold is over and they still
 * stand. Off-schedule outages are marked in shared preferences so each is told once a day.
 * Emergencies are then synced with the emergency posts, and older history is read back.
 */
package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.Status
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.FeedChannel
import io.github.zentafen.vartovyisvitla.core.FeedKind
import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.Post
import io.github.zentafen.vartovyisvitla.core.REGIONS
import io.github.zentafen.vartovyisvitla.core.EVENT_ORDER
import io.github.zentafen.vartovyisvitla.core.activeEmergencies
import io.github.zentafen.vartovyisvitla.core.channelAccidentEvent
import io.github.zentafen.vartovyisvitla.core.channelWaterEvent
import io.github.zentafen.vartovyisvitla.core.clock
import io.github.zentafen.vartovyisvitla.core.dtekEvent
import io.github.zentafen.vartovyisvitla.core.emergencyPlaces
import io.github.zentafen.vartovyisvitla.core.mergedWater
import io.github.zentafen.vartovyisvitla.core.postOf
import io.github.zentafen.vartovyisvitla.core.powerEvent
import io.github.zentafen.vartovyisvitla.core.regionTitle
import io.github.zentafen.vartovyisvitla.core.siteWaterEvent
import io.github.zentafen.vartovyisvitla.core.svitlobotEvent
import io.github.zentafen.vartovyisvitla.core.touches
import io.github.zentafen.vartovyisvitla.core.townOf
import io.github.zentafen.vartovyisvitla.core.waterEvent
import io.github.zentafen.vartovyisvitla.core.withoutRetracted
import io.github.zentafen.vartovyisvitla.data.Emergency
import io.github.zentafen.vartovyisvitla.data.FeedSource
import io.github.zentafen.vartovyisvitla.data.Lab
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.Places
import io.github.zentafen.vartovyisvitla.data.emergencyOf
import io.github.zentafen.vartovyisvitla.ui.powerChannelOf
import io.github.zentafen.vartovyisvitla.ui.powerOf
import io.github.zentafen.vartovyisvitla.ui.powerSourceName
import io.github.zentafen.vartovyisvitla.ui.todayMismatches
import io.github.zentafen.vartovyisvitla.ui.waterAsHeard
import io.github.zentafen.vartovyisvitla.widget.Widgets
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FeedWatch"

/**
 * Fresh and held events whose time is more than this many hours before now are skipped; with now
 * at 12:00, an event at 08:59 is skipped and one at exactly 09:00 is kept, since isBefore is
 * strict.
 */
private const val NEWS_HOURS = 3L

/**
 * Window used by toldAlready; Duration.toMinutes truncates, so a gap of 30 min 59 s still counts
 * as 30 and is within it.
 */
private const val SAME_NEWS_MINUTES = 30L

// How many site pages the first read of a town goes back at most.
private const val SITE_PAGES = 40

private const val BACK_PAGES = 15
private const val BACK_PAUSE_MS = 400L

private const val FIRST_READ_DAYS = 7L

private const val FIRST_READ_PAGES = 8

/**
 * Window used by notifyPower, taken as an absolute difference, so an earlier mark before or after
 * the new event's time both count.
 */
private const val POWER_SAME_MINUTES = 30L

/**
 * Reads the watched channels and announces what is new in them.
 */
object FeedWatch {

    /**
     * Shared with the site reader, which fetches its news pages through FeedWatch.source.get.
     */
    internal val source = FeedSource()

    suspend fun run(app: App) {
        // With nothing switched on in the lab, no channel is read and no status is shown.
        if (!app.feed.lab.value.any) return
        Status.doing("Читаю канали…") { readAll(app) }
    }

    /**
     * Reads all of the watched channels once, announces what is new and keeps the emergencies
     * in step with what was read.
     */
    suspend fun readAll(app: App) {
        // The lab is read once here, so readAll's own choices of what to fetch and read back all
        // follow this one snapshot.
        val lab = app.feed.lab.value
        val rules = app.feed.rules

        // A failing recheck is only logged; the pass goes on to fetch, so new posts are still read
        // under the current rules.
        try {
            // The kept events are made anew by the current rules.
            app.feed.recheck { event ->
                when (event.channel) {
                    rules.dtekChannel -> dtekEvent(postOf(event), rules)
                    rules.powerChannel -> powerEvent(postOf(event), rules)
                    rules.waterChannel -> waterEvent(postOf(event), rules)
                    rules.siteChannel -> siteWaterEvent(postOf(event), rules)
                    else -> when {
                        // Bots are matched before user channels, so a name listed as both is
                        // remade as a bot event; events of channels no longer watched are kept
                        // unchanged.
                        event.channel in lab.bots.map { it.name } ->
                            svitlobotEvent(postOf(event))
                        event.channel in lab.channels.map { it.name } ->
                            channelRule(lab, rules, event.channel)(postOf(event))
                        else -> event
                    }
                }
            }
        } catch (e: Exception) {
            Journal.error("FeedWatch", "what is kept could not be read anew", e)
        }
        // Collects what each read returns; only these events are considered for announcing in this
        // pass.
        val fetched = mutableListOf<FeedEvent>()
        if (lab.dtek) fetched += read(app, rules.dtekChannel) { dtekEvent(it, rules) }
        if (lab.power) fetched += read(app, rules.powerChannel) { powerEvent(it, rules) }
        // Only the bots in liveBots are read for new posts, while the recheck above matches
        // against all of lab.bots.
        if (lab.power) for (bot in lab.liveBots) fetched += read(app, bot.name) { svitlobotEvent(it) }
        if (lab.water) fetched += read(app, rules.waterChannel) { waterEvent(it, rules) }
        // The site is read only when water is on and, unlike the channels, without a per-post rule
        // passed in.
        if (lab.water) fetched += readSite(app)
        // userChannels drops duplicate names, so a channel watched for both accidents and water is
        // read once and channelRule decides per post.
        for (name in userChannels(lab)) {
            fetched += read(app, name, channelRule(lab, rules, name))
        }
        // One Kyiv time with nanos cut is shared by the later steps, so holds, news age and
        // emergency ageing are all judged against the same instant.
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)
        if (lab.power) {
            try {
                // Held outages are announced before the fresh events, so an outage that announce
                // holds in this pass is looked at again no sooner than the next pass.
                announceHeldPower(app, now)
            } catch (e: Exception) {
                Journal.error("FeedWatch", "held power news could not be announced", e)
            }
        }
        if (lab.power) {
            try {
                // Checked after the fresh reads so todayMismatches sees the events just fetched.
                announceOffSchedule(app, now)
            } catch (e: Exception) {
                Journal.error("FeedWatch", "power off the schedule could not be checked", e)
            }
            // The widgets are refreshed only when a power change was fetched in this pass, not on
            // every read.
            if (fetched.any { it.kind == FeedKind.POWER_OFF || it.kind == FeedKind.POWER_ON }) {
                Widgets.refreshAsync(app)
            }
        }
        for (event in fetched) {
            // Posts older than three hours are not news any more.
            if (LocalDateTime.parse(event.at).isBefore(now.minusHours(NEWS_HOURS))) continue
            // Each event is announced in its own try, so one failure does not stop the rest from
            // being told.
            try {
                announce(app, event)
            } catch (e: Exception) {
                Journal.error("FeedWatch", "${event.id}: could not be announced", e)
            }
        }
        // Runs after announcing, with the same now, so emergency posts read in this pass already
        // count.
        if (lab.emergencies) syncEmergencies(app, now)

        // The main channels are handed to readBack on every pass; only the bots and user channels
        // below are limited to one unfinished source per pass.
        if (lab.dtek) readBack(app, rules.dtekChannel) { dtekEvent(it, rules) }

        if (lab.power) readBack(app, rules.powerChannel) { powerEvent(it, rules) }

        // Only the first bot whose history is not read back in full.
        if (lab.power) lab.liveBots.firstOrNull { app.feed.back.value[it.name]?.full != true }
            ?.let { readBack(app, it.name) { post -> svitlobotEvent(post) } }

        if (lab.water) readBack(app, rules.waterChannel) { waterEvent(it, rules) }

        // Only the first user channel whose history is not yet full is read back now; the others
        // wait for later passes.
        val unfinished = userChannels(lab)
            .firstOrNull { app.feed.back.value[it]?.full != true }
        if (unfinished != null) readBack(app, unfinished, channelRule(lab, rules, unfinished))
    }

    /** The user's channels that are not archived and whose kind is switched on. */
    private fun userChannels(lab: Lab): List<String> = lab.channels
        .filter { !it.archived && (it.kind != "water" || lab.water) }
        .filter { it.kind == "water" || lab.accidents }
        .map { it.name }
        .distinct()

    /**
     * What to make of a post of a user channel: an accident if the channel is watched for
     * accidents and the post tells of one, else water if it is watched for water.
     */
    private fun channelRule(
        lab: Lab, rules: FeedRules, name: String,
    ): (Post) -> FeedEvent? {
        // A name may appear twice, once per kind, so all its entries are gathered; the returned
        // rule keeps this list as it was when built.
        val bundles = lab.channels.filter { it.name == name }
        // Accidents are tried first; when the accident rule yields null for a post, the water
        // entry, if any, gets the same post, and null from both drops the post.
        return { post ->
            bundles.firstOrNull { it.kind == "accidents" }
                ?.let { channelAccidentEvent(post, it, rules) }
                ?: bundles.firstOrNull { it.kind == "water" }
                    ?.let { channelWaterEvent(post, it, rules) }
        }
    }

    /** Announces an event of a user channel at the location in the channel's town. */
    private fun announceChannel(
        app: App, event: FeedEvent, channel: FeedChannel, kind: Channel, title: String,
    ) {
        // A channel that is switched off or unticked is logged and skipped before any location is
        // looked up.
        if (!app.feed.lab.value.hearsChannel(channel)) {
            Journal.info("FeedWatch", "${event.id}: @${channel.name} is off or unticked, not announced")
            return
        }
        // Only the first location in the channel's region whose computed town equals the channel's
        // town is told, even if several match.
        val location = app.repository.locations.value.firstOrNull {
            it.region == channel.region &&
                townOf(it.region, it.town, it.place, app.feed.rules) == channel.town
        }
        if (location == null) {
            Journal.info(
                "FeedWatch",
                "${event.id}: no location in ${channel.town.ifEmpty { channel.region }}, not announced",
            )
            return
        }
        // A same-kind event heard at this location within the last half hour suppresses this one.
        toldAlready(app, event, location)?.let {
            Journal.info("FeedWatch", "${event.id}: told already by ${it.id}, not announced")
            return
        }
        // The detail gets a capital first letter and is followed by the post preview; a blank part
        // is dropped so no empty line is shown.
        val body = listOf(
            event.detail.replaceFirstChar { it.uppercase() },
            preview(event),
        ).filter { it.isNotBlank() }.joinToString("\n")
        Notifier.show(
            app, kind, location, event.title, body,
            heading = "$title \u00b7 ${event.title}",
            post = event.id,
        )
    }

    /**
     * The earliest other event of the same kind that [listener] heard at most half an hour
     * before this one, or null.
     */
    private fun toldAlready(app: App, event: FeedEvent, listener: Location): FeedEvent? {
        val lab = app.feed.lab.value
        val rules = app.feed.rules
        val town = townOf(listener.region, listener.town, listener.place, rules)
        // The time of this event, against which the gap to each earlier event is measured.
        val at = LocalDateTime.parse(event.at)

        // Whether the source of [other] is heard at [listener].
        fun heard(other: FeedEvent): Boolean = when (other.channel) {
            // Power company posts count only as accidents, only for their own listed regions and
            // only when accidents are ticked there.
            rules.dtekChannel -> other.kind == FeedKind.ACCIDENT && lab.accidents &&
                listener.region in other.regions &&
                lab.hears("accidents", rules.dtekChannel, listener.region)
            // The water channel counts only for a listener whose town is the water area, so water
            // news elsewhere in the region does not suppress this.
            rules.waterChannel -> lab.water && rules.isWater(other, listener.region) &&
                town == rules.waterArea &&
                lab.hears("water", rules.waterChannel, listener.region)
            // The site is ticked region-wide, hence the empty region key.
            rules.siteChannel -> lab.water && rules.isWater(other, listener.region) &&
                lab.hears("water", rules.siteChannel, "")
            else -> lab.channels.any {
                it.name == other.channel && it.region == listener.region && it.town == town &&
                    lab.hearsChannel(it) && (it.kind == "water") == (other.kind != FeedKind.ACCIDENT)
            }
        }

        // An earlier event is one with a smaller time, or the same time and a smaller id, so of
        // two events at the same moment only the later id is suppressed. Times are compared as ISO
        // strings of the same form. With this event at 10:20, one at 09:55 (25 min) suppresses it
        // and one at 09:49 (31 min) does not; the earliest match is returned.
        return app.feed.events.value.filter {
            it.id != event.id && it.kind == event.kind &&
                (it.at < event.at || (it.at == event.at && it.id < event.id)) &&
                Duration.between(LocalDateTime.parse(it.at), at).toMinutes() <= SAME_NEWS_MINUTES &&
                heard(it)
        }.minByOrNull { it.at }
    }

    private suspend fun readBack(app: App, channel: String, rule: (Post) -> FeedEvent?) {
        // Each read is moved to the IO dispatcher, so its network work leaves the caller's thread.
        withContext(Dispatchers.IO) { feedWatchReadBack(app, channel, rule) }
    }

    private suspend fun readSite(app: App): List<FeedEvent> =
        withContext(Dispatchers.IO) { feedWatchReadSite(app) }

    private suspend fun read(app: App, channel: String, rule: (Post) -> FeedEvent?): List<FeedEvent> =
        withContext(Dispatchers.IO) { feedWatchRead(app, channel, rule) }

    /** Announces a newly read event to the locations it concerns. */
    private fun announce(app: App, event: FeedEvent) {
        val lab = app.feed.lab.value
        val rules = app.feed.rules
        val locations = app.repository.locations.value
        when (event.kind) {
            // Emergency posts are not announced here; syncEmergencies turns them into emergencies
            // instead.
            FeedKind.EMERGENCY_ON, FeedKind.EMERGENCY_OFF -> Unit
            FeedKind.ACCIDENT -> {
                if (!lab.accidents) return
                // A user accident channel takes precedence: its event goes only to the channel's
                // town and the region loop below is not run.
                val bundle = lab.channels.firstOrNull { it.name == event.channel && it.kind == "accidents" }
                if (bundle != null) {
                    announceChannel(
                        app, event, bundle, Channel.ACCIDENTS,
                        bundle.town.ifEmpty { regionTitle(bundle.region) },
                    )
                    return
                }
                // Each listed region is told separately, at the first location in it; a region
                // without a location is skipped without a log line.
                for (region in event.regions) {
                    if (!lab.hears("accidents", event.channel, region)) {
                        Journal.info("FeedWatch", "${event.id}: $region unticked for accidents, not announced")
                        continue
                    }
                    val location = locations.firstOrNull { it.region == region } ?: continue
                    val told = toldAlready(app, event, location)
                    if (told != null) {
                        Journal.info("FeedWatch", "${event.id}: told already by ${told.id}, not announced")
                        continue
                    }
                    Notifier.show(
                        app, Channel.ACCIDENTS, location, event.title, preview(event),
                        heading = "${regionTitle(region)} \u00b7 ${event.title}",
                        post = event.id,
                    )
                }
            }
            FeedKind.POWER_OFF, FeedKind.POWER_ON -> {
                // An outage or return that was taken back, or that belongs to a short blink, is
                // dropped before any hold.
                if (!isLivePower(app, event)) {
                    Journal.info(
                        "FeedWatch",
                        "${event.id}: taken back, or a blink of the watcher's link - not announced",
                    )
                    return
                }
                val hold = rules.powerHoldMinutes
                val now = LocalDateTime.now(KYIV_ZONE)
                // A fresh outage is held back for a while, it may turn out a blink.
                if (event.kind == FeedKind.POWER_OFF &&
                    LocalDateTime.parse(event.at).plusMinutes(hold.toLong()).isAfter(now)
                ) {
                    // With a hold of 10 minutes, an outage at 10:00 read at 10:05 is held since
                    // 10:10 is still ahead; announceHeldPower tells it on a later pass if it still
                    // stands.
                    app.feed.setPendingPower(app.feed.pendingPower() + event.id)
                    Journal.info("FeedWatch", "${event.id}: held for $hold min, it may be a blink")
                    return
                }
                // Returns of power and outages whose hold is already over are told at once.
                notifyPower(app, event)
            }
            FeedKind.WATER_OFF, FeedKind.WATER_ON -> {
                // A user water channel takes precedence over the main water sources and is told
                // only in its own town.
                val bundle = lab.channels.firstOrNull { it.name == event.channel && it.kind == "water" }
                if (bundle != null) {
                    announceChannel(app, event, bundle, Channel.WATER, "Вода")
                    return
                }
                // Only events from the two main water sources whose source is ticked somewhere
                // take part in merging, so an unticked source cannot hide a ticked one.
                val water = app.feed.events.value.filter {
                    (it.channel == rules.waterChannel || it.channel == rules.siteChannel) &&
                        announceTicked(lab, rules, it)
                }
                if (!announceTicked(lab, rules, event)) {
                    Journal.info("FeedWatch", "${event.id}: its source is unticked for water, not announced")
                    return
                }
                // When both sources tell of the same, only the one left after merging is announced.
                if (mergedWater(water, rules.waterSameMinutes).none { it.id == event.id }) {
                    Journal.info("FeedWatch", "${event.id}: told already by the other source, not announced")
                    return
                }
                // The first location the event is about and whose source is ticked there; for the
                // water channel the location's town must also be the water area.
                val location = locations.firstOrNull {
                    rules.isWater(event, it.region) && waterHears(lab, rules, event, it.region) &&
                        !(event.channel == rules.waterChannel &&
                            townOf(it.region, it.town, it.place, rules) != rules.waterArea)
                }
                if (location == null) {
                    Journal.info("FeedWatch", "${event.id}: no location it is about, not announced")
                    return
                }
                val told = toldAlready(app, event, location)
                if (told != null) {
                    Journal.info("FeedWatch", "${event.id}: told already by ${told.id}, not announced")
                    return
                }
                // The title is worded for the location's region before it is shown.
                val heard = waterAsHeard(event, location.region, rules)
                Notifier.show(
                    app, Channel.WATER, location, heard.title, preview(event),
                    heading = "Вода \u00b7 ${heard.title}",
                    post = event.id,
                )
            }
        }
    }

    /** Whether the water source of [event] is ticked for [target]; the site is heard region-wide. */
    private fun waterHears(
        lab: Lab, rules: FeedRules, event: FeedEvent, target: String,
    ): Boolean = lab.hears("water", event.channel, if (event.channel == rules.siteChannel) "" else target)

    /** True if the water source of [event] is ticked for at least one of its regions. */
    private fun announceTicked(lab: Lab, rules: FeedRules, event: FeedEvent) =
        event.regions.any { waterHears(lab, rules, event, it) }

    /** Whether the power event still stands after the retracted ones and the blinks are left out. */
    private fun isLivePower(app: App, event: FeedEvent): Boolean {
        val rules = app.feed.rules
        // Only events of the same channel and place are weighed, so a retraction or blink
        // elsewhere does not affect this event.
        val routine = app.feed.events.value
            .filter { it.channel == event.channel && it.place == event.place }
        // The event still stands only if it survives the filter that drops retracted changes and
        // blinks shorter than powerBlinkMinutes.
        val live = withoutRetracted(routine, rules.powerBlinkMinutes)
        return live.any { it.id == event.id }
    }

    /** Tells the locations that read their real power from the event's channel about it. */
    private fun notifyPower(app: App, event: FeedEvent) {
        val rules = app.feed.rules
        val lab = app.feed.lab.value
        // A bot tells of one place of its own, so for bot events the place match below is dropped;
        // events of the power channel go only to locations of the same place.
        val bot = lab.bots.firstOrNull { it.name == event.channel }
        val events = app.feed.events.value
        val locations = app.repository.locations.value.filter {
            // Only locations that take their real power from this very channel now are told, so
            // one change is not told from two sources at once.
            powerChannelOf(it, events, lab, rules) == event.channel &&
                (bot != null || it.place == event.place)
        }
        if (locations.isEmpty()) {
            Journal.info("FeedWatch", "${event.id}: no location reads the real power from @${event.channel} now, not announced")
            return
        }
        val time = LocalDateTime.parse(event.at)
        for (location in locations) {
            if (!location.notifyFact) {
                Journal.info("FeedWatch", "${event.id}: ${location.name} has real power notifications off, not announced")
                continue
            }
            // The same change told by another channel within half an hour is not told again.
            val told = app.feed.toldPower(location.id, event.kind.name)
                .firstOrNull {
                    // With a mark at 10:10 and this event at 09:50, the gap is 20 minutes and the
                    // event is not told again.
                    kotlin.math.abs(Duration.between(it.first, time).toMinutes()) <= POWER_SAME_MINUTES
                }
            if (told != null) {
                Journal.info(
                    "FeedWatch",
                    "${event.id}: ${location.name} was told of it already by ${told.second}, not announced")
                continue
            }
            // The mark is set before the notification is shown and is what later events of this
            // kind at this location are checked against.
            app.feed.tellPower(location.id, event.kind.name, time, event.channel)
            // The first five characters of the local time give hours and minutes, as in 07:05.
            val moved = LocalDateTime.parse(event.at).toLocalTime().toString().take(5)
            Notifier.show(
                app, Channel.REAL_POWER, location,
                title = "${event.title} з $moved",
                body = listOf(
                    event.detail.replaceFirstChar { it.uppercase() },
                    "За даними каналу «${bot?.title ?: rules.powerName}»",
                ).filter { it.isNotBlank() }.joinToString("\n"),
                post = event.id,
            )
        }
    }

    /**
     * Warns once a day per outage when a location has no power while the schedule says it
     * should have it.
     */
    private fun announceOffSchedule(app: App, now: LocalDateTime) {
        // Mode 0 is the private mode; these marks live apart from the feed store and survive
        // restarts.
        val prefs = app.getSharedPreferences("feed_alerts", 0)
        val stored = prefs.getStringSet("told_off_schedule", emptySet()).orEmpty()
        val day = now.toLocalDate().toString()
        // Only today's marks are kept.
        val told = stored.filter { it.substringAfter('|').startsWith(day) }.toMutableSet()
        for (location in app.repository.locations.value) {
            if (!location.notifyFact) continue
            // A location in an emergency is skipped, since power off the schedule is expected
            // there.
            if (emergencyOf(location, app.repository.emergencies.value) != null) continue
            val snapshot = app.repository.regions.value[location.region]?.snapshot
            // planned is null when the region has no snapshot; todayMismatches is called with it
            // either way.
            val planned = snapshot?.hours(now.toLocalDate(), location.group)
            val onGoing = todayMismatches(
                location, planned, app.feed.events.value, app.feed.lab.value, app.feed.rules, now,
            )
            // The last outage that is still going on, lies outside the schedule and is not late is
            // warned of; a location without one gets nothing.
            val light = onGoing.lastOrNull {
                it.ongoing && it.kind == MismatchKind.OFF_EXTRA && !it.late
            } ?: continue
            // The mark is the location id, a bar, today's date, a space and the outage's start
            // minute, so one outage is told once a day and a new one with another start gets its
            // own mark.
            val bell = "${location.id}|$day ${light.startMin}"
            if (bell in told) continue
            told.add(bell)
            val clock = clock(light.startMin)
            val source = powerSourceName(location, app.feed.events.value, app.feed.lab.value, app.feed.rules)
            Journal.info("FeedWatch", "${location.name}: no power off the schedule since $clock, announced")
            Notifier.show(
                app, Channel.REAL_POWER, location,
                title = "Світла немає поза графіком",
                body = "З $clock — за графіком світло мало бути." +
                    if (source.isNotEmpty()) "\nЗа даними: $source" else "",
            )
        }
        // Written back only when something changed, which also happens when marks of earlier days
        // were dropped by the filter above.
        if (told != stored) {
            prefs.edit().putStringSet("told_off_schedule", told).apply()
        }
    }

    /**
     * Announces the held power outages once their hold is over, unless they turned out blinks
     * or are too old to be news.
     */
    private fun announceHeldPower(app: App, now: LocalDateTime) {
        // Nothing is held, so the feed store is left untouched.
        val pending = app.feed.pendingPower()
        if (pending.isEmpty()) return
        val hold = app.feed.rules.powerHoldMinutes
        val stillHeld = mutableSetOf<String>()
        for (id in pending) {
            val event = app.feed.event(id)
            val at = event?.let { LocalDateTime.parse(it.at) }
            // An id whose event is no longer kept is dropped from the held set.
            if (event == null || at == null) {
                Journal.debug("FeedWatch", "$id: held, but no longer kept")
                continue
            }
            if (!isLivePower(app, event)) {
                Journal.info("FeedWatch", "$id: a blink after all, never announced")
                continue
            }
            // With a hold of 10 minutes, an outage at 10:00 is still held at 10:09 and told at
            // 10:12 if it still stands.
            if (at.plusMinutes(hold.toLong()).isAfter(now)) {
                stillHeld += id
                continue
            }
            // An outage held past NEWS_HOURS is dropped without a word.
            if (at.isBefore(now.minusHours(NEWS_HOURS))) {
                Journal.debug("FeedWatch", "$id: held too long to be news")
                continue
            }
            Journal.info("FeedWatch", "$id: no blink, announced")
            notifyPower(app, event)
        }
        // The whole held set is replaced, so only ids still within their hold survive to the next
        // pass.
        app.feed.setPendingPower(stillHeld)
    }

    /** The first three non-blank lines of the post. */
    private fun preview(event: FeedEvent): String = event.text
        .lineSequence()
        .filter { it.isNotBlank() }
        .take(3)
        .joinToString("\n")

    /**
     * Begins, updates and ends the emergencies of every region by the emergency events read.
     */
    private fun syncEmergencies(app: App, now: LocalDateTime) {
        val events = app.feed.events.value
        val rules = app.feed.rules
        // Every known region is synced on each pass, even those without locations.
        for (region in REGIONS.map { it.id }) {
            val raions = Places.raions(region)

            // The places named in the first line of the post.
            fun placesOf(event: FeedEvent): Set<String> =
                emergencyPlaces(event.text.lineSequence().first(), region, raions)

            // Emergencies the user dismissed stay off even while their post is active.
            val active = activeEmergencies(events, region, now, rules.emergencyHoldHours, ::placesOf)
                .filter { !app.feed.isDismissed(it.id) }
            // The emergencies stored for the region before this sync; matched to posts by their
            // post id.
            val held = app.repository.emergencies.value[region].orEmpty()
            for (event in active) {
                val places = placesOf(event).toList()
                // A post without a stored emergency begins one; a stored one whose places changed
                // is replaced with the new places and otherwise kept.
                val emergency = held.firstOrNull { it.post == event.id }
                if (emergency == null) {
                    Journal.info(
                        "FeedWatch",
                        "$region: emergencies on by ${event.id}, at ${places.ifEmpty { listOf("all of the region") }}",
                    )
                    begin(
                        app, region,
                        Emergency(event.at, "За повідомленням ДТЕК: " + whereOf(event, places), event.id, places),
                        now,
                    )
                } else if (emergency.places != places) {
                    Emergencies.replace(app, region, emergency, emergency.copy(places = places))
                }
            }
            // Stored emergencies with no post are never ended here; those whose post is no longer
            // active are.
            val ended = held.filter { emergency ->
                emergency.post.isNotEmpty() && active.none { it.id == emergency.post }
            }
            for (emergency in ended) {
                // The latest emergency-off post for the region counts only if it came after the
                // emergency began; otherwise it is ended with an empty id.
                val off = events
                    .filter { it.kind == FeedKind.EMERGENCY_OFF && region in it.regions }
                    .maxWithOrNull(EVENT_ORDER)
                    ?.takeIf { it.at > emergency.since }
                Journal.info(
                    "FeedWatch",
                    "$region: ${emergency.post} off, ${off?.let { "by ${it.id}" } ?: "nothing heard of it for a day"}",
                )
                Emergencies.end(app, region, emergency, off?.id ?: "")
            }
            // Read again after begin, replace and end, so endHere works on the emergencies as they
            // now stand.
            for (emergency in app.repository.emergencies.value[region].orEmpty()) {
                endHere(app, region, emergency, now)
            }
        }
    }

    /**
     * Begins the emergency; the locations whose power is already back, or that cannot confirm it
     * once it has aged, are over from the start.
     */
    private fun begin(app: App, region: String, emergency: Emergency, now: LocalDateTime) {
        // Whether the emergency is already aged at this moment; it decides both the over list and
        // agedTold.
        val aged = emergency.aged(now)
        val since = LocalDateTime.parse(emergency.since)
        val locations = app.repository.locations.value.filter {
            // Only locations of this region inside the emergency's places are weighed.
            it.region == region && touches(emergency.places, region, Places.of(it))
        }
        // A location whose power is already back since the start, or, once aged, one whose real
        // power is not read, is over from the start and gets no end notice later.
        val already = locations.filter { location ->
            powerBackAfter(app, location, since) != null
                || (aged && !readsRealPower(app, location))
        }
        Emergencies.begin(app, region, emergency.copy(
            over = already.map { it.id }, agedTold = aged), aged)
    }

    /** Whether the real power of [location] is read from some channel. */
    private fun readsRealPower(app: App, location: Location): Boolean =
        app.feed.lab.value.power &&
            powerSourceName(location, app.feed.events.value, app.feed.lab.value, app.feed.rules).isNotEmpty()

    /** The latest real power event of [location], if it is power coming back after [since]. */
    private fun powerBackAfter(app: App, location: Location, since: LocalDateTime): FeedEvent? {
        val rules = app.feed.rules
        // With power reading off no return of power is known, so nothing ends by it.
        if (!app.feed.lab.value.power) return null
        // Void events are left out and the latest remaining one decides; since 08:00, a last
        // POWER_ON at 08:30 is returned, while a last POWER_OFF gives null even after an earlier
        // return.
        val last = powerOf(location, app.feed.events.value, app.feed.lab.value, rules)
            .filter { !it.void }
            .maxWithOrNull(EVENT_ORDER)
            ?: return null
        return last.takeIf {
            it.kind == FeedKind.POWER_ON && LocalDateTime.parse(it.at).isAfter(since)
        }
    }

    /**
     * Where the emergency is: the places without their prefixes, or else the head of the first
     * line of the post.
     */
    private fun whereOf(event: FeedEvent, places: List<String>): String {
        // Without places, the text before the first colon of the first line is used, with
        // non-letters trimmed at both ends, as in "⚡ Region name: ..." giving "Region name".
        if (places.isEmpty()) {
            return event.text
                .lineSequence().first()
                .substringBefore(':')
                .trim { !it.isLetter() }
        }
        // Each place keeps what follows its first colon; a place without a colon stays whole.
        return places.joinToString(", ") { it.substringAfter(':') }
    }

    /**
     * Ends the emergency at each location it touches once the power is back there, a newer
     * emergency takes over, or it has aged without the real power being read.
     */
    private fun endHere(app: App, region: String, last: Emergency, now: LocalDateTime) {
        // Emergencies that do not come from a post are left alone.
        if (last.post.isEmpty()) return
        // An emergency whose start cannot be parsed is skipped instead of failing the sync.
        val since = runCatching { LocalDateTime.parse(last.since) }.getOrNull() ?: return
        val aged = last.aged(now)
        val held = app.repository.emergencies.value[region].orEmpty()
        for (location in app.repository.locations.value) {
            // Locations already over for this emergency are not ended again.
            if (location.region != region || location.id in last.over) continue
            if (!touches(last.places, region, Places.of(location))) continue
            val back = powerBackAfter(app, location, since)
            // A newer held emergency that also covers this location and is not over there makes
            // this one end quietly.
            val fresher = held.any {
                it.since > last.since && location.id !in it.over
                    && touches(it.places, region, Places.of(location))
            }
            when {
                // The cases are tried in order: a return of power is told first, a newer emergency
                // ends it silently, and an aged one without real power ends with a notice that it
                // was not confirmed.
                back != null -> Emergencies.overAt(
                    app, location, last,
                    title = if (last.agedTold) "Аварійні відключення завершено: світло є"
                           else "Екстрені відключення завершено: світло є",
                    body = "Фактично світло є з ${back.at.substring(11, 16)}. Знову діє "
                           + "графік погодинних відключень.",
                )
                fresher -> Emergencies.overAt(app, location, last, null)
                aged && !readsRealPower(app, location) -> Emergencies.overAt(
                    app, location, last,
                    title = "Екстрені відключення завершено: немає підтвердження",
                    body = "ДТЕК не підтвердив їх за 3 год. Знову діє графік погодинних "
                           + "відключень.",
                )
            }
        }
        // The region's emergency is marked aged once; agedTold keeps it from being marked again.
        if (aged && !last.agedTold) Emergencies.aged(app, region, last.post)
    }
}
