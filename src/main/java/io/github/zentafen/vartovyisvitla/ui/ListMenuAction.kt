package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.MutableState
import io.github.zentafen.vartovyisvitla.data.Location

/**
 * Writes this location's id into menuFor, replacing any id already there.
 */
private class ListMenuAction(
    private val location: Location,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = location.id
    }

}
