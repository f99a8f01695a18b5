package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the settings screen. */
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Each val of this object is built once, so every use receives the same lambda instance. None
     * of these lambdas reads parameters or caller state, so one shared instance can serve every
     * call site. Content that depends on caller values cannot be placed here.
     */
    internal val `lambda$_473513904`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    }

    internal val `lambda$2046674915`: @Composable ColumnScope.() -> Unit = {
        QuietPanel()
    }

    /**
     * The padding sits on an inner Column, so ContactsList gets 10 dp side and 12 dp top and
     * bottom insets inside whatever column runs this lambda.
     */
    internal val `lambda$_1010950650`: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp)) {
            ContactsList()
        }
    }

    /**
     * The RowScope receiver lets these labels fill slots typed RowScope.() -> Unit. The colours
     * follow a pattern: Palette.gold for confirming labels, Palette.red for removing, deleting or
     * replacing, and Palette.muted or no colour for cancelling. A label with no colour takes
     * whatever colour its container supplies.
     */
    internal val `lambda$429115221`: @Composable RowScope.() -> Unit = {
        Text("Пізніше", color = Palette.muted)
    }

    internal val `lambda$251855037`: @Composable RowScope.() -> Unit = {
        Text("Завантажити", color = Palette.gold)
    }

    internal val `lambda$1442939156`: @Composable RowScope.() -> Unit = {
        Text("Зрозуміло", color = Palette.gold)
    }

    internal val `lambda$1673332532`: @Composable RowScope.() -> Unit = {
        Text("Прибрати", color = Palette.red)
    }

    internal val `lambda$1475959154`: @Composable RowScope.() -> Unit = {
        Text("Скасувати")
    }

    /**
     * The version and build text is a fixed literal and changes only when edited here.
     */
    internal val `lambda$321695056`: @Composable () -> Unit = {
        Text(
            text = "Версія 1.0.0-release (збірка 15.11 02:11)",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = Palette.muted,
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp
        )
    }

    /**
     * This emits nothing, so a slot filled with it stays empty.
     */
    internal val `lambda$1598082315`: @Composable () -> Unit = {
    }

    internal val `lambda$413994050`: @Composable RowScope.() -> Unit = {
        Text("Зберегти", color = Palette.gold)
    }

    internal val `lambda$1081375940`: @Composable RowScope.() -> Unit = {
        Text("Скасувати", color = Palette.muted)
    }

    internal val `lambda$_1298816375`: @Composable () -> Unit = {
        Text("Перейменувати", fontSize = 18.sp)
    }

    internal val `lambda$_551807028`: @Composable () -> Unit = {
        Text("Перейменувати")
    }

    internal val `lambda$_578776267`: @Composable () -> Unit = {
        Text("Замінити")
    }

    internal val `lambda$1844329300`: @Composable () -> Unit = {
        Text("Видалити", color = Palette.red)
    }

    internal val `lambda$_1643099576`: @Composable () -> Unit = {
        Text("＋", color = Palette.gold, fontSize = 26.sp)
    }

    // Sample outage row shown as a preview of the schedule look
    internal val `lambda$_187989395`: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
            // This is fixed sample data. The interval string, the duration and the day total must
            // agree, so changing the times means editing all three strings.
            Row(
                modifier = Modifier.groundPad(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Dot(Palette.red)
                // The leading spaces separate the time from the dot. Monospace gives every digit
                // the same width. weight(1f) hands this text the leftover width, which pushes the
                // duration to the end of the row.
                Text(
                    "  08:00 – 10:30",
                    modifier = Modifier.weight(1f),
                    color = groundText,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace
                )
                // 10:30 − 08:00 = 150 minutes, written as 2 год 30 хв.
                Text("2 год 30 хв", color = groundText)
            }
            // With a single interval, the day total equals that interval's length, so this line
            // repeats the same 2 год 30 хв.
            Text(
                "За день без світла 2 год 30 хв",
                modifier = Modifier.padding(top = 6.dp).groundPad(),
                color = groundMuted,
                fontSize = 12.sp
            )
        }
    }

    internal val `lambda$1220741844`: @Composable RowScope.() -> Unit = {
        Text("Видалити", color = Palette.red)
    }

    internal val `lambda$635970194`: @Composable RowScope.() -> Unit = {
        Text("Скасувати")
    }

    internal val `lambda$359165260`: @Composable () -> Unit = {
        Text("Історія каналу зникне зі «Зведення» й «Подій». Додати канал можна знову — історію буде завантажено заново.")
    }

    internal val `lambda$1843216553`: @Composable RowScope.() -> Unit = {
        Text("Прибрати", color = Palette.red)
    }

    internal val `lambda$727248427`: @Composable RowScope.() -> Unit = {
        Text("Скасувати")
    }

    internal val `lambda$_1374922197`: @Composable RowScope.() -> Unit = {
        Text("Перевірити", color = Palette.gold)
    }

    internal val `lambda$_1341205758`: @Composable RowScope.() -> Unit = {
        Text("Додати", color = Palette.gold)
    }

    internal val `lambda$_1209474460`: @Composable RowScope.() -> Unit = {
        Text("Скасувати", color = Palette.muted)
    }

    /**
     * Each clear icon, field label and placeholder has its own val even where the content matches
     * another one. Editing one changes only the place that uses it.
     */
    internal val `lambda$_342379708`: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Очистити", modifier = Modifier.size(18.dp), tint = Palette.muted)
    }

    internal val `lambda$63128846`: @Composable () -> Unit = {
        Text("Адреса каналу")
    }

    internal val `lambda$_1393284209`: @Composable () -> Unit = {
        Text("t.me/…")
    }

    internal val `lambda$_695361333`: @Composable RowScope.() -> Unit = {
        Text("Зрозуміло")
    }

    internal val `lambda$_2012936814`: @Composable () -> Unit = {
        Text("Резервна копія")
    }

    internal val `lambda$472834922`: @Composable RowScope.() -> Unit = {
        Text("Замінити все", color = Palette.red)
    }

    internal val `lambda$_1893200148`: @Composable RowScope.() -> Unit = {
        Text("Скасувати")
    }

    internal val `lambda$_844740559`: @Composable () -> Unit = {
        Text("Імпорт копії", color = Palette.gold)
    }

    internal val `lambda$_1842719216`: @Composable RowScope.() -> Unit = {
        Text("Видалити", color = Palette.red)
    }

    internal val `lambda$_438850030`: @Composable RowScope.() -> Unit = {
        Text("Скасувати")
    }

    internal val `lambda$1413904023`: @Composable () -> Unit = {
        Text("Видалити копію?", color = Palette.gold)
    }

    internal val `lambda$1641031177`: @Composable RowScope.() -> Unit = {
        Text("Повернути")
    }

    internal val `lambda$_725003893`: @Composable RowScope.() -> Unit = {
        Text("Скасувати")
    }

    internal val `lambda$323455696`: @Composable () -> Unit = {
        Text("Повернути як було?")
    }

    internal val `lambda$_859561839`: @Composable () -> Unit = {
        Text("Застосунок повернеться до стану перед останнім імпортом; те, що змінено відтоді, зникне. Застосунок перезапуститься.")
    }

    internal val `lambda$104344660`: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, "Прибрати канал", tint = Palette.muted)
    }

    internal val `lambda$7196717`: @Composable RowScope.() -> Unit = {
        Text("Прибрати", color = Palette.red)
    }

    internal val `lambda$_1916053713`: @Composable RowScope.() -> Unit = {
        Text("Скасувати")
    }

    internal val `lambda$607298686`: @Composable RowScope.() -> Unit = {
        Text("Скасувати", color = Palette.muted)
    }

    internal val `lambda$1575024259`: @Composable () -> Unit = {
        Text("Додати населений пункт")
    }

    internal val `lambda$1205804531`: @Composable () -> Unit = {
        Text("Петропавлівська Борщагівка")
    }

    internal val `lambda$_1797079462`: @Composable RowScope.() -> Unit = {
        Text("Перевірити", color = Palette.gold)
    }

    internal val `lambda$925403603`: @Composable RowScope.() -> Unit = {
        Text("Скасувати", color = Palette.muted)
    }

    internal val `lambda$1703264814`: @Composable () -> Unit = {
        Text("Додати канал СвітлоБота")
    }

    internal val `lambda$_1692601677`: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Очистити", modifier = Modifier.size(18.dp), tint = Palette.muted)
    }

    internal val `lambda$_625714947`: @Composable () -> Unit = {
        Text("Адреса каналу")
    }

    internal val `lambda$_1690682178`: @Composable () -> Unit = {
        Text("t.me/svitlobot_…")
    }

    internal val `lambda$1315865497`: @Composable () -> Unit = {
        Text("Черга")
    }

    internal val `lambda$_1701954419`: @Composable RowScope.() -> Unit = {
        Text("Скасувати", color = Palette.muted)
    }

    internal val `lambda$914465704`: @Composable RowScope.() -> Unit = {
        Text("ОК", color = Palette.gold)
    }

    internal val `lambda$_1948761475`: @Composable RowScope.() -> Unit = {
        Text("Скасувати", color = Palette.muted)
    }

    internal val `lambda$_1549502348`: @Composable RowScope.() -> Unit = {
        Text("ОК", color = Palette.gold)
    }
}
