/*
 * Parses the bundled towns.json asset into a region-keyed map on the first call to of, then serves
 * every later lookup from that cached map.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.TownName
import io.github.zentafen.vartovyisvitla.core.parseTowns

/**
 * The bundled list of settlements by region, read once and kept.
 */
object TownList {
    private var all: Map<String, List<TownName>>? = null
    fun of(context: Context, region: String): List<TownName> {
        // A failed read or parse caches an empty map rather than null, so the asset is never
        // retried and every region yields nothing.
        if (all == null) all = try {
            parseTowns(context.assets.open("towns.json").bufferedReader().use { it.readText() })
                .also { Journal.info("Settings", "towns list read: ${it.entries.joinToString { e -> "${e.key} ${e.value.size}" }}") }
        } catch (e: Exception) {
            Journal.error("Settings", "towns list unreadable: $e"); emptyMap()
        }
        // A region missing from the map gives an empty list, not null.
        return all!![region] ?: emptyList()
    }
}
