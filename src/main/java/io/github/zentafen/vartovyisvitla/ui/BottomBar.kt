package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Панель вкладок унизу: чотири вкладки [Tab], поточна — [tab]. Тап по вкладці віддає її в
 * [onSelect].
 */
@Composable
fun BottomBar(tab: Tab, onSelect: (Tab) -> Unit) {
    // The screens above are already padded out of the system bars, so the bar adds no insets of
    // its own; its 80 dp height is what the backdrop keeps its floor above.
    NavigationBar(containerColor = Palette.card, contentColor = Palette.text, windowInsets = WindowInsets(0)) {
        // Declaration order of Tab is the order on screen.
        Tab.entries.forEach { entry ->
            NavigationBarItem(
                selected = entry == tab,
                onClick = { onSelect(entry) },
                icon = { Icon(entry.icon, contentDescription = null) },
                label = { Text(entry.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Palette.ink,
                    selectedTextColor = Palette.gold,
                    indicatorColor = Palette.gold,
                    unselectedIconColor = Palette.muted,
                    unselectedTextColor = Palette.muted,
                ),
            )
        }
    }
}
