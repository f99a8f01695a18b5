package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.Status
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.touches
import io.github.zentafen.vartovyisvitla.core.parseOpenData
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Пам'ять застосунку: місця у JSON файлі, кеші з розкладом для кожного
 * регіону в окремому файлі.
 */
class Repository(
    private val folder: File,
    internal val source: ScheduleSource = ScheduleSource(),
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val locationsFile = File(folder, "locations.json")

    /** Оновлення розкладів іде по одному. */
    private val refreshing = Mutex()

    /**
     * This must stay above _regions: readCachedRegions reads _locations.value while the object is
     * still being built.
     */
    private val _locations = MutableStateFlow(readLocations())
    val locations: StateFlow<List<Location>> = _locations

    private val _regions = MutableStateFlow(readCachedRegions())
    val regions: StateFlow<Map<String, RegionData>> = _regions

    /**
     * This must stay above _emergencies, whose initializer reads this file.
     */
    private val emergenciesFile = File(folder, "emergencies.json")

    /** Аварійні оголошення для кожної черги; тримаємо у пам'яті й на диску. */
    private val _emergencies = MutableStateFlow(readEmergencies())
    val emergencies: StateFlow<Map<String, List<Emergency>>> = _emergencies

    /**
     * Читаємо збережене. Раніше для черги зберігалось одне оголошення замість
     * списку, тому, якщо новий формат не підходить, читаємо старий. Якщо не
     * підходить жоден, вважаємо, ніби файлу не було.
     */
    private fun readEmergencies(): Map<String, List<Emergency>> {
        if (!emergenciesFile.exists()) return emptyMap()
        return try {
            val text = emergenciesFile.readText()
            try {
                // Any failure in the list format falls back to the single-entry format. If that
                // also fails, the outer catch returns an empty map.
                json.decodeFromString(MapSerializer(String.serializer(), ListSerializer(Emergency.serializer())), text)
            } catch (_: Throwable) {
                json.decodeFromString(MapSerializer(String.serializer(), Emergency.serializer()), text)
                    .mapValues { listOf(it.value) }
            }
        } catch (error: Exception) {
            Journal.warn("Repository", "emergencies file cannot be read", error)
            emptyMap()
        }
    }

    /** Записуємо повний список оголошень для черги або прибираємо чергу, якщо список порожній. */
    fun setEmergencies(regionId: String, emergencies: List<Emergency>) {
        // An empty list drops the key, so the map never holds empty lists.
        val updated = if (emergencies.isEmpty()) _emergencies.value - regionId else _emergencies.value + (regionId to emergencies)
        // Memory is updated before the write, so a failed save still leaves the new value visible
        // until restart.
        _emergencies.value = updated
        try {
            emergenciesFile.writeText(json.encodeToString(MapSerializer(String.serializer(), ListSerializer(Emergency.serializer())), updated))
        } catch (error: Exception) {
            Journal.error("Repository", "emergencies cannot be saved", error)
        }
    }

    // --- Місця ---

    private fun readLocations(): List<Location> {
        if (!locationsFile.exists()) return emptyList()
        return try {
            json.decodeFromString(ListSerializer(Location.serializer()), locationsFile.readText())
        } catch (error: Exception) {
            Journal.error("Repository", "locations file cannot be read, starting with none", error)
            emptyList()
        }
    }

    private fun saveLocations(list: List<Location>) {
        _locations.value = list
        try {
            locationsFile.writeText(json.encodeToString(ListSerializer(Location.serializer()), list))
        } catch (error: Exception) {
            Journal.error("Repository", "locations cannot be saved", error)
        }
    }

    fun add(location: Location) {
        Journal.info("Repository", "location added: ${location.region} ${location.group}")
        saveLocations(_locations.value + location)
    }

    fun remove(id: String) {
        Journal.info("Repository", "location removed: $id")
        saveLocations(_locations.value.filterNot { it.id == id })
    }

    fun update(location: Location) =
        saveLocations(_locations.value.map { if (it.id == location.id) location else it })

    /** Поставити обрану позначку іншому або зняти, якщо стояла на ньому. */
    fun star(id: String) {
        val onIt = _locations.value.firstOrNull { it.id == id }?.pinned == true
        // Leaves at most one location pinned. If A is pinned, star(A) clears every pin and star(B)
        // pins only B. An unknown id clears all pins.
        saveLocations(_locations.value.map { it.copy(pinned = it.id == id && !onIt) })
    }

    /** Перемкнути позначку одного місця. */
    fun togglePin(id: String) =
        saveLocations(_locations.value.map { if (it.id == id) it.copy(pinned = !it.pinned) else it })

    // --- Розклади по регіонах ---

    internal fun dataFile(regionId: String) = File(folder, "region-$regionId.json")

    internal fun metaFile(regionId: String) = File(folder, "region-$regionId.meta.json")

    /**
     * A missing or unreadable meta file yields the default RegionMeta rather than an error.
     */
    internal fun readMeta(regionId: String): RegionMeta = try {
        json.decodeFromString(RegionMeta.serializer(), metaFile(regionId).readText())
    } catch (error: Exception) {
        RegionMeta()
    }

    /**
     * Only regions of saved locations are loaded at start. Regions added later fall back to
     * readCached in refresh.
     */
    private fun readCachedRegions(): Map<String, RegionData> =
        _locations.value.map { it.region }.distinct().associateWith { readCached(it) }

    internal fun readCached(regionId: String): RegionData {
        if (!dataFile(regionId).exists()) return RegionData()
        return try {
            val meta = readMeta(regionId)
            RegionData(
                snapshot = parseOpenData(dataFile(regionId).readText()),
                checkedAt = meta.checkedAt.takeIf { it.isNotEmpty() }?.let { LocalDateTime.parse(it) },
            )
        } catch (error: Exception) {
            Journal.warn("Repository", "cached schedules of $regionId cannot be read", error)
            RegionData()
        }
    }

    /** Перевіряємо розклад одного регіону у фоні. */
    suspend fun refresh(regionId: String) {
        withContext(Dispatchers.IO) {
            // Перевірки йдуть по одній, інші чекають.
            refreshing.withLock {
                Status.doing("Оновлюю графіки…") {
                    val current = _regions.value[regionId] ?: readCached(regionId)
                    val result = try {
                        // Without a cached snapshot a NotModified reply would leave nothing to
                        // show, so no etag is sent.
                        val etag = if (current.snapshot != null) readMeta(regionId).etag else ""
                        // Nanos are dropped so the stored checkedAt string has whole seconds. Kyiv
                        // time, as the app's other clocks (AppViewModel compares it with its own).
                        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)
                        when (val reply = source.fetch(regionId, etag)) {
                            is Fetched.NotModified -> {
                                Journal.debug("Repository", "$regionId: not modified")
                                // The old etag is kept and only the check time moves. The earlier
                                // error is cleared.
                                metaFile(regionId).writeText(json.encodeToString(RegionMeta.serializer(), RegionMeta(etag, now.toString())))
                                current.copy(checkedAt = now, error = "")
                            }
                            is Fetched.Fresh -> {
                                // Parsing before writing keeps the cached file intact if the new
                                // text cannot be parsed.
                                val snapshot = parseOpenData(reply.text)
                                dataFile(regionId).writeText(reply.text)
                                metaFile(regionId).writeText(json.encodeToString(RegionMeta.serializer(), RegionMeta(reply.etag, now.toString())))
                                Journal.info("Repository", "$regionId: fresh data, site update ${snapshot.updated}, days ${snapshot.days.keys.sorted()}, via ${reply.via}")
                                RegionData(snapshot, now)
                            }
                        }
                    } catch (error: Exception) {
                        Journal.warn("Repository", "$regionId: check failed", error)
                        // On failure the previous snapshot and time stay; only the error is set.
                        current.copy(error = error.message ?: error.toString())
                    }
                    // update merges into the latest map, so results for other regions are not
                    // lost.
                    _regions.update { it + (regionId to result) }
                }
            }
        }
    }

    /** Перевіряємо по черзі всі регіони, де є збережені місця. */
    suspend fun refreshAll() {
        // Each region is checked once even when several locations share it, strictly one after
        // another.
        for (regionId in _locations.value.map { it.region }.distinct()) refresh(regionId)
    }
}

const val EMERGENCY_AGED_HOURS = 3L

/** The emergency bulletin affecting [location], if any; the latest by [Emergency.since]
 * when several apply. */
fun emergencyOf(location: Location, all: Map<String, List<Emergency>>): Emergency? =
    all[location.region].orEmpty()
        .filterNot { location.id in it.over }
        .filter { touches(it.places, location.region, Places.of(location)) }
        .maxByOrNull { it.since }
