package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * Feed rules: the rule fields and the helpers that decide which feed events
 * apply to a region, channel or power queue.
 */
@Serializable
data class FeedRules(
    val version: Int = 0,
    val historySince: String = "",
    val dtekChannel: String = "",
    val dtekName: String = "",
    val regions: Map<String, List<String>> = emptyMap(),
    val emergencyOff: List<String> = emptyList(),
    val emergencyOn: List<String> = emptyList(),
    val emergencyHoldHours: Long = 0,
    val emergencyPartial: List<String> = emptyList(),
    val accident: List<String> = emptyList(),
    val accidentOver: List<String> = emptyList(),
    val channelAccident: List<String> = emptyList(),
    val channelAccidentOver: List<String> = emptyList(),
    val channelWaterOff: List<String> = emptyList(),
    val channelWaterOn: List<String> = emptyList(),
    val powerChannel: String = "",
    val powerName: String = "",
    val powerRegion: String = "",
    val powerNote: String = "",
    val powerArea: String = "",
    val powerPlaces: List<PowerPlace> = emptyList(),
    val powerOff: String = "",
    val powerBlinkMinutes: Int = 0,
    val powerHoldMinutes: Int = 0,
    val powerRetracted: List<String> = emptyList(),
    val powerLink: List<String> = emptyList(),
    val powerLinkWords: List<String> = emptyList(),
    val powerOn: String = "",
    val waterChannel: String = "",
    val waterName: String = "",
    val waterRegion: String = "",
    val waterNote: String = "",
    val waterArea: String = "",
    val waterNeeds: List<String> = emptyList(),
    val waterOff: List<String> = emptyList(),
    val waterOn: List<String> = emptyList(),
    val waterFooter: List<String> = emptyList(),
    val siteChannel: String = "",
    val siteName: String = "",
    val siteUrl: String = "",
    val siteNews: String = "",
    val siteRegions: List<String> = emptyList(),
    val siteOff: List<String> = emptyList(),
    val siteOn: List<String> = emptyList(),
    val waterSameMinutes: Long = 0,
    val siteDistricts: List<String> = emptyList(),
    val siteVillageWords: List<String> = emptyList(),
) {
    fun isWater(event: FeedEvent, region: String): Boolean {
        // Only posts from the water or site channel can count as water events.
        if (event.channel != waterChannel && event.channel != siteChannel) return false
        // The event must list the region itself; hasWater is not consulted here.
        if (!event.regions.contains(region)) return false
        // Site posts must also pass siteReaches for the region.
        return event.channel != siteChannel || siteReaches(event, region)
    }

    fun siteReaches(event: FeedEvent, region: String): Boolean {
        // The district filter applies to waterRegion alone; site posts for any other region always
        // reach it.
        if (region != waterRegion) return true
        // Only the post text is lowercased, so siteDistricts and siteVillageWords entries must be
        // lowercase to ever match.
        val text = event.text.lowercase()
        // With an empty siteDistricts list no post counts as in the division, so every post
        // reaches the region.
        val inDivision = siteDistricts.any { text.contains(it) }
        if (!inDivision) return true
        // A post naming a district only counts when it also names a village word.
        return siteVillageWords.any { text.contains(it) }
    }

    // A region has water if it is the water region or one of the site regions.
    fun hasWater(region: String) = region == waterRegion || siteRegions.contains(region)

    /** Places of the given queue, or all places if none match. */
    fun placesOf(queue: String) =
        powerPlaces.filter { it.queue == queue }.ifEmpty { powerPlaces }

    /** The tag of the first place in the group's queue, or empty outside the power region. */
    fun defaultPlace(region: String, group: String) =
        if (region == powerRegion) powerPlaces.firstOrNull { it.queue == groupNumber(group) }?.tag.orEmpty() else ""

    /** The display name of a place tag, or the tag itself if no place has it. */
    fun placeName(tag: String) = powerPlaces.firstOrNull { it.tag == tag }?.name ?: tag

    // Branches are tried in order, so when two channel fields hold the same value the earlier name
    // wins.
    fun channelName(channel: String) = when (channel) {
        dtekChannel -> dtekName
        powerChannel -> powerName
        waterChannel -> waterName
        siteChannel -> siteName
        else -> channel
    }
}
