package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Keys are the group keys the Compose compiler gave these lambdas in LogScreen.kt.
@Suppress("MaxLineLength", "UNCHECKED_CAST") // Compose goes out of desired line length.
object `ComposableSingletons$LogScreenKt` {
    /**
     * Each lambda captures nothing, so one shared instance serves every call, and tracked = false
     * skips recomposition tracking it never needs. The cast back to the function type is
     * unchecked, hence the suppression.
     */
    internal val `lambda$3590366`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 3590366,
            tracked = false,
        ) @Composable {
            // contentDescription is the only label screen readers get for this icon.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
            )
        } as @Composable () -> Unit

    internal val `lambda$-219564459`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -219564459,
            tracked = false,
        ) @Composable {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = "Надіслати лог",
                tint = Palette.gold,
            )
        } as @Composable () -> Unit

    /**
     * The RowScope receiver is required by the slot's type and is ignored here.
     */
    internal val `lambda$-1642426350`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = -1642426350,
            tracked = false,
        ) @Composable { _: RowScope ->
            Text(
                text = "Скасувати",
                color = Palette.muted,
            )
        } as @Composable RowScope.() -> Unit

    internal val `lambda$544928955`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 544928955,
            tracked = false,
        ) @Composable { _: RowScope ->
            Text(
                text = "Надіслати",
                color = Palette.gold,
            )
        } as @Composable RowScope.() -> Unit
}
