package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.data.Location

/**
 * Binds one location to the open callback for a list row.
 */
private class ListOpenAction(
    private val onOpen: (Location) -> Unit,
    private val location: Location,
) : () -> Unit {
    override fun invoke() {
        onOpen(location)
    }

}
