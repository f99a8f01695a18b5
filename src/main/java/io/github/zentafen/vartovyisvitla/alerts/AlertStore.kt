package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.Journal
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Most history entries kept. */
private const val HISTORY_LIMIT = 3000

private const val TAG = "AlertStore"

/**
 * Persists [AlertState] as JSON in alerts.json inside the given folder.
 */
class AlertStore(folder: File) {
    /**
     * Unknown keys are skipped; missing fields take their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val file = File(folder, "alerts.json")

    /**
     * Declared after json and file because read() uses them during construction, and before
     * _history, which takes its start value from it.
     */
    private var state: AlertState = read()

    private val _history = MutableStateFlow(state.history)

    /** The change log, updated on every save. */
    val history: StateFlow<List<HistoryEntry>> = _history

    private fun read(): AlertState {
        if (!file.exists()) return AlertState()
        return try {
            json.decodeFromString<AlertState>(file.readText())
        } catch (e: Exception) {
            // The unreadable file is overwritten by the next save.
            Journal.error(TAG, "alerts file cannot be read, starting clean", e)
            AlertState()
        }
    }

    /** The last seen schedule of a location, or null if never seen. */
    @Synchronized fun notified(locationId: String): Map<String, List<String>>? = state.notified[locationId]

    /** Remember [days] as the last seen schedule. */
    @Synchronized fun remember(locationId: String, days: Map<String, List<String>>) {
        save(state.copy(notified = state.notified + (locationId to days)))
    }

    /** Last slot a reminder was sent for, or null. */
    @Synchronized fun reminded(locationId: String): String? = state.reminded[locationId]

    /** Remember [start] as the slot a reminder has been sent for. */
    @Synchronized fun markReminded(locationId: String, start: String) {
        save(state.copy(reminded = state.reminded + (locationId to start)))
    }

    /** Appends an event to the newest-first change log, trimmed to [HISTORY_LIMIT]. */
    @Synchronized fun addHistory(entry: HistoryEntry) {
        // The new entry goes first, so take drops the oldest ones.
        save(state.copy(history = (listOf(entry) + state.history).take(HISTORY_LIMIT)))
    }

    @Synchronized fun forget(locationId: String) {
        save(
            state.copy(
                notified = state.notified - locationId,
                reminded = state.reminded - locationId,
                history = state.history.filterNot { it.locationId == locationId },
            )
        )
    }

    @Synchronized
    private fun save(updated: AlertState) {
        // Memory and the flow change first, so a failed write keeps the new state for this run;
        // the file catches up on the next successful save.
        state = updated
        _history.value = updated.history
        try {
            file.writeText(json.encodeToString(updated))
        } catch (e: Exception) {
            Journal.error(TAG, "alerts file cannot be written", e)
        }
    }

}
