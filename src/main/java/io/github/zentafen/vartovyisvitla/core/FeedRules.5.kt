package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any key missing from decoded input
 * with the value written here, and an empty JSON object decodes to this whole configuration. Each
 * JSON key is the property name exactly as written, whether snake_case or camelCase, so renaming a
 * property stops existing documents from setting it. In the regions map, each id lists several
 * spellings of the place, including inflected forms such as "Києва" and "Києві". Many entries are
 * lowercase stems rather than whole words, such as "аварійн", "стічн" or "вод". Some stems repeat
 * across lists: "аварійн" is in both alarm_words and blackout_words, and "відновлено" is in both
 * waterResumePhrases and waterStableWords.
 */
@Serializable
data class FeedRules(
    val version: Int = 3,
    val date: String = "2026-01-01",
    val source_id: String = "dtek_ua",
    val operator: String = "ДТЕК",
    val regions: Map<String, List<String>> = mapOf(
        "kyiv-region" to listOf("Київщина", "Київська область"),
        "kyiv" to listOf("Київ", "Києва", "Києві"),
        "odesa" to listOf("Одещина", "Одеська область", "Одеса"),
        "dnipro" to listOf("Дніпропетровщина", "Дніпропетровська область", "Дніпро"),
    ),
    val cancelled_phrases: List<String> = listOf("екстрені відключення скасовано", "повертаємось до графіків", "повертаємося до графіків", "повертаємось до тимчасових графіків", "повертаємося до тимчасових графіків"),
    val applied_phrases: List<String> = listOf("застосовані екстрені", "застосовано екстрені", "введено екстрені", "графіки наразі не діють", "графіки тимчасово не діють", "екстрені відключення тривають"),
    val hours_window: Long = 24,
    val partial_phrases: List<String> = listOf("в частині", "у частині", "у частини", "в частини"),
    val alarm_words: List<String> = listOf("аварійн", "аварію", "без світла", "атакував"),
    val restored_phrases: List<String> = listOf("знову підключен", "знову зі світлом", "повертаємо світло", "повернули світло", "відновлюємо", "відновили"),
    val blackout_words: List<String> = listOf("аварійн", "аварія", "аварії", "знеструм", "без світла", "відключення електро"),
    val restored_power_phrases: List<String> = listOf("світло повернули", "світло повернуто", "світло відновлено", "електропостачання відновлено", "відновлено електропостачання", "живлення відновлено", "роботи завершено", "завершили роботи"),
    val waterOutagePhrases: List<String> = listOf("без води", "відключення водопостачання", "припинено водопостачання", "припинення водопостачання", "аварія на водо", "порив", "відсутнє"),
    val waterRestoredPhrases: List<String> = listOf("водопостачання відновлено", "подачу води відновлено", "воду подано", "відновлено водопостачання"),

    // ── Конфігурація трекерів (джерела живлення/води/КП).
    val powerSource: String = "power_sofia",
    val powerTitle: String = "Світло на Софії",
    val powerRegion: String = "kyiv-region",
    val powerScope: String = "тільки Софіївська Борщагівка",
    val powerAreaName: String = "Софіївська Борщагівка",
    val powerPlaces: List<PowerPlace> = listOf(
        PowerPlace("sofia", "Софія Сіті/Резіденс", "3.2"),
        PowerPlace("slobidka", "Слобідка (лінія 1)", "3.2"),
        PowerPlace("slobidka2", "Слобідка (лінія 2)", "3.2"),
        PowerPlace("sunny", "Сонячний", "2.1"),
        PowerPlace("sofiivsky", "Софіївський (Фора/АТБ)", "6.1"),
    ),
    val noPowerText: String = "світла нема",
    val maxItems: Int = 15,
    val daysAhead: Int = 7,
    val powerKeywords: List<String> = listOf("світло є"),
    val internetWords: List<String> = listOf("інтернет", "интернет", "провайдер"),
    val inetWords: List<String> = listOf("інет", "инет"),
    val powerText: String = "світло є",

    val waterSource: String = "vodasb",
    val waterTitle: String = "Вода СБ",
    val waterRegion: String = "kyiv-region",
    val waterScope: String = "тільки Софіївська Борщагівка",
    val waterAreaName: String = "Софіївська Борщагівка",

    val waterWords: List<String> = listOf("вод", "тиск", "стічн"),
    val waterNegativePhrases: List<String> = listOf(
        "не буде води", "відключення води", "відсутнє водопостачання", "відсутня вода",
        "обмежив воду", "перебої з водопостачанням", "припинено приймання", "припинив приймання",
        "зниження тиску", "пониження тиску",
    ),
    val waterResumePhrases: List<String> = listOf(
        "відновив приймання", "відновлено", "відновлюється", "з'являтись вода", "з'явилась вода", "з'явилася вода",
    ),

    val newsPrefixes: List<String> = listOf("2️⃣ Новини", "2️⃣ https://"),

    val channelName: String = "kyivvodokanal",
    val channelTitle: String = "Київводоканал",
    val siteUrl: String = "https://vodokanal.kyiv.ua",
    val newsUrl: String = "https://vodokanal.kyiv.ua/news",
    val regionIds: List<String> = listOf("kyiv", "kyiv-region"),
    val waterStatusPhrases: List<String> = listOf("відсутнє водопостачання", "пониження тиску", "зниження тиску", "припинення водопостачання", "перебої", "знеструмлен", "без води", "ситуація з водопостачанням", "працюємо над відновленням"),
    val waterStableWords: List<String> = listOf("відновлено", "відновлюється", "відновлення тиску", "стабілізу", "штатному режимі"),

    val intervalMinutes: Long = 30,
    val districtNames: List<String> = listOf(
        "голосіїв", "дарниц", "деснянськ", "дніпровськ", "оболонськ",
        "печерськ", "подільськ", "святошинськ", "солом", "шевченків",
    ),
    val cityNames: List<String> = listOf("бучанськ", "борщагів", "святошинськ"),
)
