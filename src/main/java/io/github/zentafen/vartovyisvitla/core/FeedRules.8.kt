package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless the input supplies every field; a new
 * property needs a default value to keep accepting older input. Property names are the serialized
 * keys, so renaming one also renames its key in the data.
 */
@Serializable
data class FeedRules(
    val version: Int,
    val name: String,
    val region: String,
    val timeZone: String,
    val groupAliases: Map<String, String>,
    val groups: List<String>,
    val offMarkers: List<String>,
    val updatedAt: Long,
    val onMarkers: List<String>,
    val maybeMarkers: List<String>,
    val dayNames: List<String>,
    val monthNames: List<String>,
    val ignoreLines: List<String>,
    val headerPatterns: List<String>,
    val rowPatterns: List<String>,
    val timeRangePattern: String,
    val groupPattern: String,
    val datePattern: String,
    val queuePattern: String,
    val subqueuePattern: String,
    val stopWords: List<String>,
    val separator: String,
    val minGroup: Int,
    val maxGroup: Int,
    val channels: List<String>,
    val sources: List<String>,
    val keywords: List<String>,
    val startLabel: String,
    val endLabel: String,
    val dateFormat: String,
    val timeFormat: String,
    val locale: String,
    val fallbackGroup: String,
    val shortMonthNames: List<String>,
    val weekdayAliases: List<String>,
    val extraOffMarkers: List<String>,
    val extraOnMarkers: List<String>,
    val tomorrowLabel: String,
    val todayLabel: String,
    val updateLabel: String,
    val noOutageLabel: String,
    val updateMarkers: List<String>,
    val cancelMarkers: List<String>,
    val emergencyMarkers: List<String>,
    val refreshIntervalMillis: Long,
    val blockedSources: List<String>,
    val allowedSources: List<String>
)
