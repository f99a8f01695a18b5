package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

// Feed configuration: channels, regions and the phrase lists used to recognise posts.
@Serializable
data class FeedRules(
    /** Schema version. */
    val version: Int = 3,
    /** Start date for history. */
    val historySince: String = "2026-01-01",
    val dtekChannel: String = "dtek_ua",
    val dtekName: String = "ДТЕК",
    /** Region id to the names that identify the region in posts. */
    val regions: Map<String, List<String>> = mapOf(
        "kyiv-region" to listOf("Київщина", "Київська область"),
        "kyiv" to listOf("Київ", "Києва", "Києві"),
        "odesa" to listOf("Одещина", "Одеська область", "Одеса"),
        "dnipro" to listOf("Дніпропетровщина", "Дніпропетровська область", "Дніпро"),
    ),
    /** Phrases announcing the end of emergency outages; [emergencyOn] holds those announcing
     *  their start. */
    val emergencyOff: List<String> = listOf(
        "екстрені відключення скасовано",
        "повертаємось до графіків", "повертаємося до графіків",
        "повертаємось до тимчасових графіків", "повертаємося до тимчасових графіків",
    ),
    val emergencyOn: List<String> = listOf(
        "застосовані екстрені", "застосовано екстрені", "введено екстрені",
        "графіки наразі не діють", "графіки тимчасово не діють", "екстрені відключення тривають",
    ),
    /** Hours an emergency state is held. */
    val emergencyHoldHours: Long = 24,
    /** Phrases marking an emergency as covering only part of an area. */
    val emergencyPartial: List<String> = listOf("в частині", "у частині", "у частини", "в частини"),
    /** Words marking an accident outage, and power coming back. */
    val accident: List<String> = listOf("аварійн", "аварію", "без світла", "атакував"),
    val accidentOver: List<String> = listOf(
        "знову підключен", "знову зі світлом", "повертаємо світло", "повернули світло",
        "відновлюємо", "відновили",
    ),
    /** Accident and recovery words for channel posts. */
    val channelAccident: List<String> = listOf(
        "аварійн", "аварія", "аварії", "знеструм", "без світла", "відключення електро",
    ),
    val channelAccidentOver: List<String> = listOf(
        "світло повернули", "світло повернуто", "світло відновлено",
        "електропостачання відновлено", "відновлено електропостачання", "живлення відновлено",
        "роботи завершено", "завершили роботи",
    ),
    val channelWaterOff: List<String> = listOf(
        "без води", "відключення водопостачання", "припинено водопостачання",
        "припинення водопостачання", "аварія на водо", "порив", "відсутнє",
    ),
    val channelWaterOn: List<String> = listOf(
        "водопостачання відновлено", "подачу води відновлено", "воду подано",
        "відновлено водопостачання",
    ),
    /** The light channel; [powerPlaces] lists the places it reports on. */
    val powerChannel: String = "power_sofia",
    val powerName: String = "Світло на Софії",
    /** Region the light channel serves. */
    val powerRegion: String = "kyiv-region",
    /** Note on the area the light channel covers. */
    val powerNote: String = "тільки Софіївська Борщагівка",
    /** Area name of the light channel. */
    val powerArea: String = "Софіївська Борщагівка",
    val powerPlaces: List<PowerPlace> = listOf(
        PowerPlace("sofia", "Софія Сіті/Резіденс", "3.2"),
        PowerPlace("slobidka", "Слобідка (лінія 1)", "3.2"),
        PowerPlace("slobidka2", "Слобідка (лінія 2)", "3.2"),
        PowerPlace("sunny", "Сонячний", "2.1"),
        PowerPlace("sofiivsky", "Софіївський (Фора/АТБ)", "6.1"),
    ),
    /** Status phrases of the light channel. */
    val powerOff: String = "світла нема",
    /** Timing of the light channel, in minutes. */
    val powerBlinkMinutes: Int = 15,
    val powerHoldMinutes: Int = 7,
    /** Phrases retracting an outage announcement. */
    val powerRetracted: List<String> = listOf("світло є"),
    val powerLink: List<String> = listOf("інтернет", "интернет", "провайдер"),
    val powerLinkWords: List<String> = listOf("інет", "инет"),
    val powerOn: String = "світло є",
    /** The water channel. */
    val waterChannel: String = "vodasb",
    val waterName: String = "Вода СБ",
    /** Region the water channel serves. */
    val waterRegion: String = "kyiv-region",
    val waterNote: String = "тільки Софіївська Борщагівка",
    val waterArea: String = "Софіївська Борщагівка",
    val waterNeeds: List<String> = listOf("вод", "тиск", "стічн"),
    /** Water-off phrases of the water channel. */
    val waterOff: List<String> = listOf(
        "не буде води", "відключення води", "відсутнє водопостачання", "відсутня вода",
        "обмежив воду", "перебої з водопостачанням", "припинено приймання", "припинив приймання",
        "зниження тиску", "пониження тиску",
    ),
    val waterOn: List<String> = listOf(
        "відновив приймання", "відновлено", "відновлюється",
        "з'являтись вода", "з'явилась вода", "з'явилася вода",
    ),
    /** Constant tail of the water channel's posts. */
    val waterFooter: List<String> = listOf("2️⃣ Новини", "2️⃣ https://"),
    /** The city water utility's channel and site. */
    val siteChannel: String = "kyivvodokanal",
    val siteName: String = "Київводоканал",
    val siteUrl: String = "https://vodokanal.kyiv.ua",
    val siteNews: String = "https://vodokanal.kyiv.ua/news",
    /** Regions the city water utility serves. */
    val siteRegions: List<String> = listOf("kyiv", "kyiv-region"),
    val siteOff: List<String> = listOf(
        "відсутнє водопостачання", "пониження тиску", "зниження тиску",
        "припинення водопостачання", "перебої", "знеструмлен", "без води",
        "ситуація з водопостачанням", "працюємо над відновленням",
    ),
    val siteOn: List<String> = listOf(
        "відновлено", "відновлюється", "відновлення тиску", "стабілізу", "штатному режимі",
    ),
    val waterSameMinutes: Long = 30,
    /** Stems of the Kyiv city districts. */
    val siteDistricts: List<String> = listOf(
        "голосіїв", "дарниц", "деснянськ", "дніпровськ", "оболонськ",
        "печерськ", "подільськ", "святошинськ", "солом", "шевченків",
    ),
    /** Stems of the areas outside the city districts. */
    val siteVillageWords: List<String> = listOf("бучанськ", "борщагів", "святошинськ"),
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
