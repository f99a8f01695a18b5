/*
 * Lists the supported regions, each with a shutdowns page URL, and looks up a region's title or
 * site by id, with a fallback value for unknown ids. BIG_TOWNS maps some region ids to town names
 * and has no entry for CITY_REGION.
 */
package io.github.zentafen.vartovyisvitla.core

/** Id of the Kyiv city region. */
const val CITY_REGION = "kyiv"

/** Supported regions with their DTEK shutdowns page URL. */
val REGIONS: List<Region> = listOf(
    Region("kyiv", "м. Київ", "https://www.dtek-kem.com.ua/ua/shutdowns"),
    Region("kyiv-region", "Київська обл.", "https://www.dtek-krem.com.ua/ua/shutdowns"),
    Region("dnipro", "Дніпропетровська обл. (ДТЕК)", "https://www.dtek-dnem.com.ua/ua/shutdowns"),
    Region("odesa", "Одеська обл.", "https://www.dtek-oem.com.ua/ua/shutdowns"),
)

/**
 * Scans REGIONS in order; an unknown id comes back unchanged, e.g. regionTitle("lviv") returns
 * "lviv".
 */
fun regionTitle(id: String): String = REGIONS.find { it.id == id }?.title ?: id
/**
 * An unknown id yields an empty string rather than null, e.g. regionSite("lviv") returns "".
 */
fun regionSite(id: String): String = REGIONS.find { it.id == id }?.site ?: ""

/** Big towns per region. */
val BIG_TOWNS: Map<String, List<String>> = mapOf(
    "kyiv-region" to listOf("Біла Церква", "Бровари", "Бориспіль", "Ірпінь", "Буча", "Фастів", "Обухів", "Васильків", "Вишневе"),
    "dnipro" to listOf("Дніпро", "Кривий Ріг", "Кам'янське", "Нікополь", "Павлоград", "Самар"),
    "odesa" to listOf("Одеса", "Ізмаїл", "Чорноморськ", "Білгород-Дністровський", "Південне"),
)
