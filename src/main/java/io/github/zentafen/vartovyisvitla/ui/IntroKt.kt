package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A row with a coloured marker, a label and a value; indented rows use a
// smaller square marker and show their value in the line colour.
@Composable
private fun TotalLine(
    dot: Color, words: String, value: String,
    indent: Boolean = false, colour: Color = Palette.text,
) {
    Row(
        Modifier.padding(start = if (indent) 16.dp else 0.dp, top = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(if (indent) 7.dp else 10.dp).clip(
                if (indent) RoundedCornerShape(2.dp) else CircleShape
            ).background(dot)
        )
        // The two leading spaces are the only gap after the marker, and weight(1f) gives the label
        // all spare width so the value sits at the row's end.
        Text("  $words", fontSize = 14.sp, color = colour,
             modifier = Modifier.weight(1f))
        // Top-level values stay muted whatever colour is passed, so only indented rows show it.
        Text(value, fontSize = 14.sp,
             color = if (indent) colour else Palette.muted)
    }
}
