package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.core.touches

const val EMERGENCY_AGED_HOURS = 3L

/** The emergency bulletin affecting [location], if any; the latest by [Emergency.since]
 * when several apply. */
fun emergencyOf(location: Location, all: Map<String, List<Emergency>>): Emergency? =
    all[location.region].orEmpty()
        .filterNot { location.id in it.over }
        .filter { touches(it.places, location.region, Places.of(location)) }
        .maxByOrNull { it.since }
