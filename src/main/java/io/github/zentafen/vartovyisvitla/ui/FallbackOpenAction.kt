package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.data.Location

/**
 * Binds one location to the open callback as a handler that takes no arguments.
 */
private class FallbackOpenAction(
    private val onOpen: (Location) -> Unit,
    private val location: Location,
) : () -> Unit {


    override fun invoke() {


        onOpen(location)

    }
}
