package io.github.zentafen.vartovyisvitla.core

import java.util.Locale
import org.json.JSONObject

/** Найбільша кількість підказок за замовчуванням. */
const val TOWN_HINTS = 8

/** Скільки символів (після нормалізації) треба ввести, щоб з'явилися підказки. */
const val TOWN_HINT_FROM = 2

/**
 * Розбирає {"towns": {"<ключ>": [[name, ..., ..., old], ...], ...}} у мапу ключ → список назв.
 */
fun parseTowns(json: String): Map<String, List<TownName>> {
    val towns = JSONObject(json).getJSONObject("towns")
    return towns.keys().asSequence().associateWith { region ->
        val arr = towns.getJSONArray(region)
        (0 until arr.length()).map { i ->
            val row = arr.getJSONArray(i)
            TownName(row.getString(0), row.optString(1), row.optString(2), row.optString(3))
        }
    }
}

/**
 * Ключ для порівняння назв: нижній регістр, апострофи прибрано, дефіси й тире — пробіли,
 * ы/і/ї → и, э/ё/є → е, ґ → г.
 */
fun townKey(text: String): String = buildString {
    for (ch in text.lowercase(Locale.ROOT)) when (ch) {
        '\'', '`', 'ʼ', '‘', '’' -> Unit
        '-', '–', '—' -> append(' ')
        'ы', 'і', 'ї' -> append('и')
        'э', 'ё', 'є' -> append('е')
        'ґ' -> append('г')
        else -> append(ch)
    }
}.replace(Regex("\\s+"), " ").trim()

/**
 * Підказки за введеним текстом.
 * Ранг: спочатку збіг на початку назви, потім на початку будь-якого слова назви,
 * потім збіг у старій назві. Усередині рангу — за порядком виду, далі за назвою.
 */
fun townHints(towns: List<TownName>, typed: String, limit: Int = TOWN_HINTS): List<TownName> {
    val key = townKey(typed)
    if (key.length < TOWN_HINT_FROM) return emptyList()
    fun rank(t: TownName): Int? {
        val name = townKey(t.name)
        val old = townKey(t.old)
        return when {
            name.startsWith(key) -> 0
            name.split(' ').any { it.startsWith(key) } -> 1
            old.isNotEmpty() && (old.startsWith(key) || old.split(' ').any { it.startsWith(key) }) -> 2
            else -> null
        }
    }
    val kindOrder = listOf("місто", "селище", "село")
    return towns.mapNotNull { t -> rank(t)?.let { t to it } }
        .sortedWith(compareBy({ it.second }, { kindOrder.indexOf(it.first.kind).let { i -> if (i < 0) 9 else i } }, { it.first.name }))
        .take(limit)
        .map { it.first }
}
