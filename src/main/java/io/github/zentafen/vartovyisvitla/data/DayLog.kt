package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.Journal
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val TAG = "DayLog"

private const val KEEP_DAYS = 400L

/**
 * Remembers, per schedule key, the hours stored under each day.
 * Persisted as days.json in the given folder.
 */
class DayLog(folder: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val file = File(folder, "days.json")

    /**
     * Initialisers run in order, so json and file must stay above this line for read() to use
     * them.
     */
    private val _days = MutableStateFlow(read())

    /** Schedule key → day (ISO date) → hours. */
    val days: StateFlow<Map<String, Map<String, List<String>>>> = _days

    private fun read(): Map<String, Map<String, List<String>>> {
        if (!file.exists()) return emptyMap()
        return try {
            json.decodeFromString<Map<String, Map<String, List<String>>>>(file.readText())
        } catch (e: Exception) {
            Journal.error(TAG, "days file cannot be read, starting clean", e)
            emptyMap()
        }
    }

    /**
     * Stores the hours for a day under the key, drops days older than KEEP_DAYS
     * and writes the result to disk. Nothing happens if the hours are unchanged.
     */
    @Synchronized
    fun record(key: String, day: LocalDate, hours: List<String>) {
        val known = _days.value[key].orEmpty()
        // A missing day never equals the hours, even an empty list, so a first record is always
        // stored.
        if (known[day.toString()] == hours) return
        val horizon = day.minusDays(KEEP_DAYS).toString()
        val updated = (known + (day.toString() to hours))
            .filterKeys { it >= horizon }
        val first = !known.containsKey(day.toString())
        Journal.debug(TAG, "$key: $day ${if (first) "taken in" else "changed"}, ${updated.size} day(s) kept")
        val allDays = _days.value + (key to updated)
        // Memory is updated first, so a failed write leaves it ahead of the file.
        _days.value = allDays
        try {
            file.writeText(json.encodeToString(allDays))
        } catch (e: Exception) {
            Journal.error(TAG, "days file cannot be written", e)
        }
    }

    companion object {
        fun key(region: String, group: String) = "$region/$group"
    }
}
