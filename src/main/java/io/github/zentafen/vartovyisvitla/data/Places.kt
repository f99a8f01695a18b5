package io.github.zentafen.vartovyisvitla.data

import android.content.Context
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.core.TownName
import io.github.zentafen.vartovyisvitla.core.locationPlaces
import io.github.zentafen.vartovyisvitla.core.parseTowns
import io.github.zentafen.vartovyisvitla.core.townOf

/**
 * Towns of each region, read from the assets, and the places a Location belongs to.
 */
object Places {
    /**
     * Empty until load succeeds, so raions and of see no towns for any region before that.
     */
    private var towns: Map<String, List<TownName>> = emptyMap()
    private val rules = FeedRules()

    /** Reads the towns' list from the assets; if it cannot be read, the list is left empty. */
    fun load(context: Context) {
        // A failed read also replaces any list loaded earlier with an empty map.
        towns = try {
            context.assets.open("towns.json").bufferedReader().use { parseTowns(it.readText()) }
        } catch (e: Exception) {
            Journal.error("Repository", "the towns' list cannot be read", e)
            emptyMap()
        }
    }

    /** The distinct non-empty districts of the region's towns. */
    fun raions(region: String): List<String> =
        towns[region].orEmpty().map { it.raion }.filter { it.isNotEmpty() }.distinct()

    /**
     * A region missing from the towns' list passes an empty town list on instead of failing.
     */
    fun of(location: Location): Set<String> =
        locationPlaces(
            location.region,
            townOf(location.region, location.town, location.place, rules),
            location.district,
            towns[location.region].orEmpty(),
        )
}
