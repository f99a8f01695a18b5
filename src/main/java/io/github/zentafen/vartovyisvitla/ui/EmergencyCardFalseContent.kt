package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.RegionData
import java.time.LocalDateTime

/**
 * Same as the offline card content, but passes offline = false.
 */
private class EmergencyCardFalseContent(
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
        // Null when the location's region is missing from regions.
        val regionData = regions[location.region]
        val time = now
        // Keyed on the callback and the location, so the handler is rebuilt only when either
        // changes.
        val starAction = remember(onStar, location) { EmergencyFalseStarAction(onStar, location) }
        val menuAction = remember(menuFor, location) { EmergencyFalseMenuAction(location, menuFor) }
        val openAction = remember(onOpen, location) { EmergencyFalseOpenAction(onOpen, location) }
        EmergencyCard(
            location = cardLocation,
            regionData = regionData,
            now = time,
            offline = false,
            onStar = starAction,
            onOpenMenu = menuAction,
            onOpen = openAction,
        )
    }
}
