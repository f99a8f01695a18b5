package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is built once and kept in a val, so callers get the same instance on every
 * recomposition instead of a new one.
 */
internal class ComposableSingletons {
    companion object {
        object LocationScreenKt {
            val `lambda-1`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Видалити", color = Palette.red) }
            val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Скасувати") }
            /**
             * maxLines = 1 keeps this on one line; text that does not fit is cut off rather than
             * wrapped.
             */
            val `lambda-4`: @Composable ColumnScope.() -> Unit = { Text("До кінця доби відключення відсутні", color = Palette.leaf, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
            val `lambda-5`: @Composable RowScope.() -> Unit = { Text("Закрити", color = Palette.gold) }
            /**
             * The 2.dp corner radius is half the 4.dp width, so both ends of the 4×15 dp bar are
             * fully rounded.
             */
            val `lambda-6`: @Composable () -> Unit = { Box(Modifier.width(4.dp).height(15.dp).clip(RoundedCornerShape(2.dp)).background(Palette.gold)) }
            val `lambda-7`: @Composable () -> Unit = { Swatch(Palette.emerald) }
            val `lambda-8`: @Composable () -> Unit = { Swatch(Palette.red) }
            val `lambda-9`: @Composable () -> Unit = { Swatch(Palette.grey) }
            val `lambda-10`: @Composable () -> Unit = { Swatch(offSchedule) }
            val `lambda-11`: @Composable () -> Unit = { Swatch(Palette.gold) }
            /**
             * LocalEmergencyLook is read when this lambda runs, so the colour comes from the
             * nearest provider where it is used, not from when the val was created.
             */
            val `lambda-12`: @Composable () -> Unit = { Swatch(LocalEmergencyLook.current.colour) }
            val `lambda-13`: @Composable () -> Unit = { Swatch(Palette.faint) }
            val `lambda-14`: @Composable () -> Unit = { Text("не вказано") }
            val `lambda-15`: @Composable () -> Unit = { Text("＋ Додати", color = Palette.gold) }
            val `lambda-16`: @Composable () -> Unit = { Text("Не стежити", color = Palette.muted) }
            val `lambda-17`: @Composable () -> Unit = { Text("＋ Додати", color = Palette.gold) }
            val `lambda-18`: @Composable () -> Unit = { Text("Без загального", color = Palette.muted) }
            val `lambda-19`: @Composable RowScope.() -> Unit = { Text("Скасувати", color = Palette.muted) }
            val `lambda-20`: @Composable RowScope.() -> Unit = { Text("ОК", color = Palette.gold, fontWeight = FontWeight.Medium) }
        }
    }
}
