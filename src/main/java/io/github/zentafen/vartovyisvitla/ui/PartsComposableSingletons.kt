package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Keys are the group keys the Compose compiler gave these lambdas in Parts.kt.
@Suppress("MaxLineLength", "UNCHECKED_CAST") // Compose goes out of desired line length.
object `ComposableSingletons$PartsKt` {
    /**
     * As with the other coloured labels, the colour comes from Palette. Only the cancel label
     * below keeps the default colour.
     */
    internal val `lambda$1558279413`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 1558279413,
            tracked = false,
        ) @Composable { _: RowScope ->
            Text(
                text = "Закрити",
                color = Palette.gold,
            )
        } as @Composable RowScope.() -> Unit

    /**
     * This is a plain () -> Unit, not RowScope, so it fits a slot that takes no receiver, unlike
     * the button labels.
     */
    internal val `lambda$633381384`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 633381384,
            tracked = false,
        ) @Composable {
            Text("Назва локації")
        } as @Composable () -> Unit

    internal val `lambda$-1687409023`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = -1687409023,
            tracked = false,
        ) @Composable { _: RowScope ->
            Text(
                text = "Зберегти",
                color = Palette.gold,
            )
        } as @Composable RowScope.() -> Unit

    /**
     * No colour is given, so Text falls back to the surrounding content colour.
     */
    internal val `lambda$-1199361917`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = -1199361917,
            tracked = false,
        ) @Composable { _: RowScope ->
            Text("Скасувати")
        } as @Composable RowScope.() -> Unit
}
