package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Intro picture: a sample notification card stacked above a panel.
 */
@Composable
private fun EventsPicture() {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ---- notification card ----
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.cardRaised)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "⚡ Вартовий світла · Дім · зараз",
                color = Palette.muted,
                fontSize = 12.sp,
            )
            Text(
                "Відключення через 30 хв",
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // 13:30 to 21:00 is 7 h 30 min, so the range and the duration in brackets must change
            // together.
            Text(
                "13:30 – 21:00 (7 год 30 хв)",
                color = Palette.muted,
                fontSize = 14.sp,
            )
        }

        // ---- panel ----
        Panel {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The 0.63f charge must match the "63%" label below, so change both together.
                EventsWidget(
                    chargePct = 0.63f,
                    modifier = Modifier.size(width = 28.dp, height = 44.dp),
                    animate = false,
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("★", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "63%",
                        color = Palette.muted,
                        fontSize = 13.sp,
                    )
                    Text("Вартовий…", fontSize = 11.sp, color = Palette.muted)
                }
            }
        }
    }
}

/**
 * A null color draws no dot. Selected draws a raised background and text in the text color,
 * otherwise a transparent background and muted text.
 */
@Composable
private fun SideChip(label: String, color: Color?, selected: Boolean, modifier: Modifier) {
    // Clip comes before background so the selected fill takes the rounded corners, and padding
    // comes after it so the fill covers the padding. Only vertical padding is set, so the width
    // comes from the caller's modifier.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Palette.cardRaised else Color.Transparent)
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This check and the leading space below must stay keyed to the same null test.
        if (color != null) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        }
        // A space separates the label from the dot when one is shown
        Text(
            (if (color != null) " " else "") + label,
            color = if (selected) Palette.text else Palette.muted,
            fontSize = 13.sp,
        )
    }
}
