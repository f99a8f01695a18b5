package io.github.zentafen.vartovyisvitla.data

import android.content.Context
import android.content.SharedPreferences
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.BotChannel
import io.github.zentafen.vartovyisvitla.core.EVENT_ORDER
import io.github.zentafen.vartovyisvitla.core.FeedChannel
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Town
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The events from the channels and how far each channel has been read, kept
 * in a file that [FeedState] mirrors; the sources, the dismissed posts and
 * the reports told about are kept in the preferences.
 */
class FeedStore(context: Context, folder: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val file = File(folder, "feed.json")
    private val prefs = context.getSharedPreferences("lab", Context.MODE_PRIVATE)

    /** The posts dismissed, kept even after the matching event is gone. */
    private val dismissed = (prefs.getStringSet("dismissed", emptySet()) ?: emptySet()).toMutableSet()

    /** The rules the posts are read by. */
    val rules = FeedRules()

    private var state = read().let {
        // When the rules change, how far back each channel was read no longer
        // holds, so the channels' past is read anew.
        if (it.rules != rules.version) {
            Journal.info("Feed", "rules ${it.rules} -> ${rules.version}: " +
                "the channels' past will be read anew")
            it.copy(back = emptyMap(), rules = rules.version)
        } else {
            it
        }
    }
    private val _events = MutableStateFlow(state.events)
    val events: StateFlow<List<FeedEvent>> = _events

    /** How far back each channel has been read — see [Back]. */
    private val _back = MutableStateFlow(state.back)
    val back: StateFlow<Map<String, Back>> = _back

    /** What to listen to. */
    private val _lab = MutableStateFlow(
        Lab(
            emergencies = prefs.getBoolean(Lab::emergencies.name, false),
            accidents = prefs.getBoolean(Lab::accidents.name, false),
            power = prefs.getBoolean(Lab::power.name, false),
            water = prefs.getBoolean(Lab::water.name, false),
            muted = (prefs.getStringSet("lab_muted", emptySet()) ?: emptySet()).toSet(),
            bots = readBots(),
            regions = try {
                prefs.getString("lab_regions", null)
                    ?.let { json.decodeFromString<List<String>>(it) }.orEmpty()
            } catch (e: Exception) {
                Journal.error("Feed", "lab_regions cannot be read", e); emptyList()
            },
            towns = try {
                prefs.getString("lab_towns", null)
                    ?.let { json.decodeFromString<List<Town>>(it) }.orEmpty()
            } catch (e: Exception) {
                Journal.error("Feed", "lab_towns cannot be read", e); emptyList()
            },
            picks = readPicks(),
            channels = try {
                prefs.getString("lab_channels", null)
                    ?.let { json.decodeFromString<List<FeedChannel>>(it) }.orEmpty()
            } catch (e: Exception) {
                Journal.error("Feed", "lab_channels cannot be read", e); emptyList()
            },
        ),
    )
    val lab: StateFlow<Lab> = _lab

    init {
        // The file still holds the old rules' version: write the upgraded state back.
        if (read().rules != rules.version && file.exists()) save(state)
    }

    /** Whether the post with that id has been dismissed. */
    @Synchronized
    fun isDismissed(post: String) = post in dismissed

    @Synchronized
    fun dismiss(post: String) {
        dismissed.add(post)
        prefs.edit().putStringSet("dismissed", dismissed.toSet()).apply()
    }

    /** The ids of the power posts kept as pending from the last pass. */
    @Synchronized
    fun pendingPower(): Set<String> = (prefs.getStringSet("pending_power", emptySet()) ?: emptySet()).toSet()

    @Synchronized
    fun setPendingPower(posts: Set<String>) {
        prefs.edit().putStringSet("pending_power", posts).apply()
    }

    /**
     * The reports already told about for one location and kind: the moment
     * of each and the channel it came from.
     */
    @Synchronized
    fun toldPower(location: String, kind: String): List<Pair<LocalDateTime, String>> {
        val all = prefs.getStringSet("told_power", emptySet()) ?: emptySet()
        return all.mapNotNull { row ->
            val parts = row.split('|')
            if (parts.size != 4 || parts[0] != location || parts[1] != kind) return@mapNotNull null
            runCatching { LocalDateTime.parse(parts[2]) to parts[3] }.getOrNull()
        }
    }

    /**
     * Remembers a report as told about, keeping only the reports of the two
     * days before it.
     */
    @Synchronized
    fun tellPower(
        location: String, kind: String, at: LocalDateTime, channel: String,
    ) {
        val horizon = at.minusDays(2)
        val kept = (prefs.getStringSet("told_power", emptySet()) ?: emptySet()).filter {
            runCatching { LocalDateTime.parse(it.split('|').getOrNull(2)) }
                .getOrNull()?.isAfter(horizon) == true
        }
        prefs.edit().putStringSet("told_power", kept.toSet() + "$location|$kind|$at|$channel").apply()
    }

    /** Stores the sources and publishes them. */
    fun setLab(lab: Lab) {
        prefs.edit()
            .putBoolean(Lab::emergencies.name, lab.emergencies)
            .putBoolean(Lab::accidents.name, lab.accidents)
            .putBoolean(Lab::power.name, lab.power)
            .putBoolean(Lab::water.name, lab.water)
            .putStringSet("lab_muted", lab.muted)
            .putString("lab_bots", json.encodeToString(lab.bots))
            .putString("lab_regions", json.encodeToString(lab.regions))
            .putString("lab_towns", json.encodeToString(lab.towns))
            .putString("lab_picks", json.encodeToString(lab.picks))
            .putString("lab_channels", json.encodeToString(lab.channels))
            .apply()
        _lab.value = lab
        Journal.info("Feed", "sources: $lab")
    }

    /** A JSON list stored under [key]; empty when missing or unreadable. */
    private inline fun <reified T> readList(key: String): List<T> = try {
        prefs.getString(key, null)?.let { json.decodeFromString<List<T>>(it) }.orEmpty()
    } catch (e: Exception) {
        Journal.error("Feed", "$key cannot be read", e); emptyList()
    }

    private fun readBots(): List<BotChannel> = try {
        // Channels without a town in the power region get the power area.
        prefs.getString("lab_bots", null)
            ?.let { json.decodeFromString<List<BotChannel>>(it) }.orEmpty()
            .map { ch ->
                if (ch.town.isEmpty() && ch.region == rules.powerRegion) {
                    ch.copy(town = rules.powerArea)
                } else {
                    ch
                }
            }
    } catch (e: Exception) {
        Journal.error("Feed", "the user's channels cannot be read", e); emptyList()
    }

    private fun readPicks(): Map<String, List<String>> = try {
        prefs.getString("lab_picks", null)
            ?.let { json.decodeFromString<Map<String, List<String>>>(it) }.orEmpty()
    } catch (e: Exception) {
        Journal.error("Feed", "the channels ticked by the queue cannot be read", e)
        emptyMap()
    }

    /**
     * Drops the channel's events, how far it has been read and how far back;
     * the other channels are untouched.
     */
    @Synchronized
    fun forget(channel: String) {
        val kept = state.events.filterNot { it.channel == channel }
        Journal.info("Feed", "$channel: forgotten, ${state.events.size - kept.size} event(s) dropped")
        save(state.copy(events = kept, seen = state.seen - channel, back = state.back - channel))
    }

    private fun read(): FeedState {
        if (!file.exists()) return FeedState()
        return try {
            json.decodeFromString<FeedState>(file.readText())
        } catch (e: Exception) {
            Journal.error("Feed", "feed file cannot be read, starting clean", e)
            FeedState()
        }
    }

    @Synchronized
    private fun save(updated: FeedState) {
        state = updated
        _events.value = updated.events
        _back.value = updated.back
        try {
            file.writeText(json.encodeToString(updated))
        } catch (e: Exception) {
            Journal.error("Feed", "feed file cannot be written", e)
        }
    }

    /**
     * Runs the rule over the events kept: events it returns null for are
     * dropped, the others are replaced by what it returns.
     */
    @Synchronized
    fun recheck(rule: (FeedEvent) -> FeedEvent?) {
        val kept = state.events.mapNotNull(rule)
        if (kept == state.events) return // nothing changed

        Journal.info("Feed", "the rules read what is kept differently: " +
            "${state.events.size} event(s) -> ${kept.size}, " +
            "${kept.count { it !in state.events }} changed")
        save(state.copy(events = kept.sortedWith(EVENT_ORDER.reversed())))
    }

    /** The lowest post number kept for one channel. */
    @Synchronized
    fun oldestKept(channel: String): Long? = state.events
        .filter { it.channel == channel }
        .minOfOrNull { it.id.substringAfter('/').toLong() }

    /**
     * Adds the older posts found to the events and records how far back the
     * channel has now been read. Returns how many were new.
     */
    @Synchronized
    fun addOld(channel: String, found: List<FeedEvent>, reached: Back): Int {
        val known = state.events.map { it.id }.toSet()
        val fresh = found.filter { it.id !in known }
        save(
            state.copy(
                events = (state.events + fresh).sortedWith(EVENT_ORDER.reversed()),
                back = state.back + (channel to reached),
            ),
        )
        return fresh.size
    }

    @Synchronized
    fun seen(channel: String) = state.seen[channel]

    /** The kept event with the given id. */
    fun event(id: String) = _events.value.firstOrNull { it.id == id }

    @Synchronized
    fun add(
        channel: String,
        found: List<FeedEvent>,
        newest: Long,
    ): List<FeedEvent> {
        // Only events not kept yet are new.
        val known = state.events.map { it.id }.toSet()
        val fresh = found.filterNot { it.id in known }.sortedWith(EVENT_ORDER)

        // Kept events found again replace their kept form, so edits are taken in.
        val byId = found.associateBy { it.id }
        val noted = state.events.map { byId[it.id] ?: it }
        val edited = noted.zip(state.events).count { (kept, before) -> kept != before }
        if (edited > 0) Journal.info("Feed", "$channel: $edited post(s) edited since they were read")

        // Events older than 400 days are dropped.
        val oldest = LocalDate.now(KYIV_ZONE).minusDays(400).toString()
        val latest = maxOf(newest, state.seen[channel] ?: 0L)

        // Nothing changed: the file is not written.
        if (fresh.isEmpty() && edited == 0 && state.seen[channel] == latest) return emptyList()

        val kept = (noted + fresh).filter { it.at >= oldest }
        save(
            state.copy(
                events = kept.sortedWith(EVENT_ORDER.reversed()),
                seen = state.seen + (channel to latest),
            ),
        )
        return fresh
    }
}
