package io.github.zentafen.vartovyisvitla.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The site's IANA zone, falling back to the system zone when neither name is known. */
val KYIV_ZONE: ZoneId =
    listOf("Europe/Kyiv", "Europe/Kiev").firstNotNullOfOrNull {
        // Older tz databases know only Europe/Kiev; an unknown id throws, so each name is tried.
        runCatching { ZoneId.of(it) }.getOrNull()
    } ?: ZoneId.systemDefault()

/**
 * Keys are epoch seconds as text; non-numeric text throws and ends up as DataFormatException.
 */
private fun dayOf(timestamp: String): LocalDate =
    Instant.ofEpochSecond(timestamp.trim().toLong()).atZone(KYIV_ZONE).toLocalDate()

/** Parse the raw schedule JSON text into a [Snapshot] of planned schedule. */
@Throws(DataFormatException::class)
fun parseOpenData(text: String): Snapshot {
    try {
    val root = Json.parseToJsonElement(text).jsonObject
    val fact = root.getValue("fact").jsonObject
    // A missing or non-object data field gives an empty plan rather than an error.
    val data = fact["data"] as? JsonObject ?: JsonObject(emptyMap())

    val planned = LinkedHashMap<LocalDate, Map<String, List<String>>>()
    for ((timestamp, queues) in data.entries) {
        val day = dayOf(timestamp)
        val byQueue = LinkedHashMap<String, List<String>>()
        for ((queue, hours) in queues.jsonObject.entries) {
            // Each queue must hold keys "1" to "24"; any missing hour aborts the whole parse.
            byQueue[queue] = (1..24).map { h -> hours.jsonObject.getValue(h.toString()).jsonPrimitive.content }
        }
        // Two timestamps falling on the same local day overwrite; the later entry wins.
        planned[day] = byQueue
    }

    val preset = root["preset"] as? JsonObject
    val names = preset?.get("sch_names") as? JsonObject

    return Snapshot(
        updated = fact.getValue("update").jsonPrimitive.content,
        today = dayOf(fact.getValue("today").jsonPrimitive.content),
        days = planned,
        groupNames = names?.entries?.associate { it.key to it.value.jsonPrimitive.content }
            ?: emptyMap(),
        collectedAt = collectedAt(root),
    )
    } catch (error: DataFormatException) {
        // Rethrown as is so the catch below does not wrap it twice.
        throw error
    } catch (error: Exception) {
        throw DataFormatException("unexpected shape of the schedule data: $error", error)
    }
}

/**
 * When the site last re-collected the board, if its payload says; null when
 * the payload has no parseable time.
 */
private fun collectedAt(payload: JsonObject): Instant? {
    return try {
        val status = payload["lastUpdateStatus"] as? JsonObject
        val stamp = status?.get("at")?.jsonPrimitive?.content
            ?: payload["lastUpdated"]?.jsonPrimitive?.content
        // Expects ISO-8601 instants; any other form becomes null through the catch.
        stamp?.let { Instant.parse(it) }
    } catch (error: Exception) {
        null
    }
}

/** The site's raw update string: bare time for today, 'dd.mm HH:MM' otherwise. */
fun siteTime(updated: String, today: LocalDate): String {
    val parts = updated.trim().split(" ")
    // Anything not exactly two space-separated parts is returned unchanged.
    if (parts.size != 2) return updated
    val (date, time) = parts
    // Compares against dd.mm.yyyy; take(5) keeps only "dd.mm".
    val onTodayBoard = date == "%02d.%02d.%04d".format(today.dayOfMonth, today.monthValue, today.year)
    return if (onTodayBoard) time else "${date.take(5)} $time"
}
