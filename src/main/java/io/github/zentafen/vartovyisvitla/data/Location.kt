package io.github.zentafen.vartovyisvitla.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Schedule subscription of a location.
 *
 * [region]+[group] identify the schedule; [place]+[town]+[district] describe an outage-map address.
 */
@Serializable
data class Location(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val region: String,
    val group: String,
    val icon: String = "🏠",
    val pinned: Boolean = false,
    /** Power changed today. */
    val notifyChanges: Boolean = true,
    /** Tomorrow's schedule published. */
    val notifyTomorrow: Boolean = true,
    /** Minutes before a scheduled outage to warn. */
    val remindMinutes: Int = 30,
    /** Minutes before a planned light-on to warn. */
    val remindLast: Int = 30,
    /** Emergency outages. */
    val notifyEmergency: Boolean = true,
    /** "Light is on" alerts. */
    val notifyPower: Boolean = true,
    /** "Fact vs plan": outage mismatched the declared schedule. */
    val notifyFact: Boolean = true,
    /** Address on the outage map. */
    val place: String = "",
    /** Settlement filter on the map. */
    val town: String = "",
    /** District filter on the map. */
    val district: String = "",
)
