package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.RegionData
import java.time.LocalDateTime

/**
 * Shows one location as an emergency card with offline set to true.
 */
private class EmergencyCardTrueContent(
    private val location: Location,
    private val regions: Map<String, RegionData>,
    private val now: LocalDateTime,
    private val onStar: (Location) -> Unit,
    private val menuFor: MutableState<String?>,
    private val onOpen: (Location) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke(
    ) {
        val cardLocation = location
        // Null when the location's region has no entry in regions; the card receives that null
        // unchanged.
        val regionData = regions[location.region]
        val time = now
        // Keyed on the callback and the location, so recomposition reuses the same handler until
        // either changes.
        val starAction = remember(onStar, location) { EmergencyTrueStarAction(onStar, location) }
        val menuAction = remember(menuFor, location) { EmergencyTrueMenuAction(location, menuFor) }
        val openAction = remember(onOpen, location) { EmergencyTrueOpenAction(onOpen, location) }
        EmergencyCard(
            location = cardLocation,
            regionData = regionData,
            now = time,
            offline = true,
            onStar = starAction,
            onOpenMenu = menuAction,
            onOpen = openAction,
        )
    }
}
