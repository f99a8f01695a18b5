package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Демонстраційний розклад для макета віджетів.
private val HOME_TODAY = demoHours(span(3, 30, 7, 30), span(13, 30, 21, 0))

// Макет віджетів: циферблат дня, картка «Робота» і картка «Дім» з погодинною смугою.
@Composable
fun WidgetsPicture() {
    // The frame color follows the light or dark palette so the cards stand out in either theme.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(if (Palette.isLight()) Color(0xFFC9D8E6) else Color(0xFF1E2A3A))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) on both tiles splits the row in half, and aspectRatio(1f) makes each half
            // square, so the two tiles always have the same size.
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Palette.card),
                contentAlignment = Alignment.Center,
            ) {
                // 605 equals 10·60+5, the same moment as the "Оновлено о 10:05" label, so change
                // both together.
                DayDial(
                    HOME_TODAY,
                    605,
                    false,
                    -1,
                    {},
                    Modifier.padding(14.dp),
                    ringBackground = Palette.card,
                    centerColor = Palette.card,
                    labelStep = 0,
                    hideLabels = true,
                    preview = true,
                )
            }
            Column(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Palette.card)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("💼 Робота", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    QueueWord("6.2")
                }
                // This spacer and the one before the second range share the leftover height
                // equally, which spreads the two ranges through the square.
                Spacer(Modifier.weight(1f))
                Text("08:00 – 11:00", fontSize = 18.sp, color = Palette.leaf)
                Text("Світло є", fontSize = 12.sp, color = Palette.muted)
                Spacer(Modifier.weight(1f))
                Text("11:00 – 14:00", fontSize = 18.sp)
                Text("Світла немає", fontSize = 12.sp, color = Palette.muted)
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.card)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🏠 Дім", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                QueueWord("3.2")
                // Pushes the day chips to the right edge of the header.
                Spacer(Modifier.weight(1f))
                // The picture is static, so the chip clicks do nothing.
                DayChip("Сьогодні", selected = true) {}
                Spacer(Modifier.width(6.dp))
                DayChip("Завтра", selected = false) {}
            }
            // The durations are typed by hand and must match the ranges: 07:30–13:30 is 6 h, and
            // 13:30–21:00 is 7 h 30 min.
            StretchLine("07:30 – 13:30", "Світло є", "6 год", true)
            StretchLine("13:30 – 21:00", "Світла немає", "7 год 30 хв", false)
            Spacer(Modifier.height(8.dp))
            // Takes the same 605 as the dial, so both pictures mark the same moment.
            HourBars(HOME_TODAY, 605, height = 24.dp, showLabels = false)
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Оновлено о 10:05", fontSize = 12.sp, color = Palette.muted, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.Refresh, null, Modifier.size(18.dp), Palette.gold)
            }
        }
    }
}
