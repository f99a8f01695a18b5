package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Demo outage hours shown on the sample location cards.
private val WORK_TODAY: List<String> = demoHours(
    span(6, 30, 8, 0), span(11, 0, 14, 0), span(18, 0, 22, 0),
)
private val COTTAGE_TODAY: List<String> = demoHours(
    span(8, 0, 12, 0), span(16, 0, 19, 30),
)

@Composable
private fun StretchLine(time: String, state: String, length: String, current: Boolean, off: Boolean = false) {
    Row(
        modifier = Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            time,
            color = if (!current) Palette.text else if (off) Palette.red else Palette.leaf,
            fontSize = 19.sp,
            fontWeight = if (current) FontWeight.Medium else FontWeight.Normal,
        )
        Text(
            "  $state",
            modifier = Modifier.weight(1f),
            color = Palette.muted,
            fontSize = 13.sp,
        )
        Text(length, color = Palette.muted, fontSize = 12.sp)
    }
}

@Composable
private fun LocationsPicture() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Panel {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                StretchLine("Сьогодні", "6.4 зараз", "очікуємо 19:45 о 1 год 55 хв", current = true)
                StretchLine("Завтра", "немає світла цілу добу", "9.7 год", current = false, off = true)
                StretchLine("Післязавтра", "немає світла цілу добу", "9.7 год", current = false, off = true)
            }
        }
        // Top alignment keeps the cards level when their hour lists give them different heights.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each card gets weight 1f, so both split the row width equally.
            SmallCard("💼", "Робота", "6.2", false, "ще 55 хв", WORK_TODAY, modifier = Modifier.weight(1f))
            SmallCard("🏡", "Дача", "5.2", true, "ще 1 год 55 хв", COTTAGE_TODAY, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun SmallCard(
    icon: String,
    name: String,
    queue: String,
    isOff: Boolean,
    left: String,
    hours: List<String>,
    modifier: Modifier,
) {
    // The caller's modifier, which carries the row weight, goes on this wrapper, and the panel is
    // laid out inside it.
    Box(modifier = modifier) {
        Panel {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(icon, fontSize = 13.sp)
                    Spacer(Modifier.width(4.dp))
                    Text("$name · $queue", fontSize = 11.sp, color = Palette.text, fontWeight = FontWeight.SemiBold)
                }
                // isOff picks both the label and its colour.
                Text(
                    if (isOff) "❌ СВІТЛА НЕМА · $left" else "✅ СВІТЛО · $left",
                    fontSize = 9.5.sp,
                    color = if (isOff) Palette.red else Color(0xFF3CB878),
                    fontWeight = FontWeight.SemiBold,
                )
                MiniTimeline(hours, icon, Modifier.padding(top = 2.dp))
            }
        }
    }
}
