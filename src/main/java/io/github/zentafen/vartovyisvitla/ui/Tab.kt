/*
 * Enumerates four tabs, each pairing a Ukrainian label with a filled Material icon; declaration
 * order fixes each constant's ordinal and its place in entries.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Place
import androidx.compose.ui.graphics.vector.ImageVector

/** Вкладки застосунку з підписом та іконкою. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declared first, so its ordinal is 0.
     */
    HOME("Головна", Icons.Filled.Home),
    LOCATIONS("Локації", Icons.Filled.Place),
    EVENTS("Події", Icons.Filled.DateRange),
    SETTINGS("Інше", Icons.Filled.Menu),
}
