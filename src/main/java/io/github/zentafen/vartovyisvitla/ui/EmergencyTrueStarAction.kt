package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.data.Location

/**
 * Binds one location to the star callback, giving the card a handler that takes no arguments.
 */
private class EmergencyTrueStarAction(
    private val onStar: (Location) -> Unit,
    private val location: Location,
) : () -> Unit {
    override fun invoke() {
        onStar(location)
    }

}
