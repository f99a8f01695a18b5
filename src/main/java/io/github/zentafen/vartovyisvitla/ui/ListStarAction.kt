package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.data.Location

/**
 * Binds one location to the star callback for a list row.
 */
private class ListStarAction(
    private val onStar: (Location) -> Unit,
    private val location: Location,
) : () -> Unit {
    override fun invoke() {
        onStar(location)
    }

}
