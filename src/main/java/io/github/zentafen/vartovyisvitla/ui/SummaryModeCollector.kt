package io.github.zentafen.vartovyisvitla.ui

import android.content.SharedPreferences
import io.github.zentafen.vartovyisvitla.Journal
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the summary's topic in the prefs; writes only when it changed. */
internal class SummaryModeCollector(
    private val prefs: SharedPreferences,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // A missing key reads as "", so an empty topic is never written to fresh prefs.
        if (prefs.getString(SUMMARY_MODE, "") == value) return
        prefs.edit().putString(SUMMARY_MODE, value).apply()
        // An empty topic is logged as "schedule".
        Journal.debug("Events", "summary topic kept: '${value.ifEmpty { "schedule" }}'")
    }
}

private const val SUMMARY_MODE = "summary_mode"
