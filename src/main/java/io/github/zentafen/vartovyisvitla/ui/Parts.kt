package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Іконка-квадрат для картки.
@Composable
fun IconBox(icon: String, size: Dp = 40.dp) {
    // Glyph is half the box, so 40dp gives 20sp.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(11.dp))
            .background(Palette.iconBox),
        contentAlignment = Alignment.Center,
    ) { Text(icon, fontSize = (size.value * 0.5f).sp) }
}

// Маленький золотий «?»-кружок. Тап викликає onClick.
// padding навколо кружка збільшує зону тапу.
@Composable
fun HelpMark(label: String, size: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Order matters: padding comes after clickable, so the 6dp ring is inside the tap area; moving
    // it before clickable would shrink the target to the mark itself. A 20dp mark gives a 32dp tap
    // circle.
    Box(
        modifier
            .clip(CircleShape) // обрізаємо ОРЕОЛ тапу по кругу
            .clickable(onClickLabel = label, onClick = onClick)
            .padding(6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier.size(size).border(1.6.dp, Palette.gold, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // lineHeight equals fontSize so the glyph adds no extra leading. A 20dp mark gives
            // 12.4sp text.
            Text(
                "?",
                color = Palette.gold,
                fontSize = (size.value * 0.62f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (size.value * 0.62f).sp,
            )
        }
    }
}
