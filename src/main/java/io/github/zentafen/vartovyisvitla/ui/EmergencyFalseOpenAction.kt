package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.data.Location

/**
 * Binds one location to the open callback for the card with offline set to false.
 */
private class EmergencyFalseOpenAction(
    private val onOpen: (Location) -> Unit,
    private val location: Location,
) : () -> Unit {


    override fun invoke() {


        onOpen(location)

    }
}
