package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.github.zentafen.vartovyisvitla.core.sortedGroups
import io.github.zentafen.vartovyisvitla.data.RegionData

/**
 * Reusable UI pieces.
 */

/** The active emergency badge look. */
val LocalEmergencyLook = compositionLocalOf { EmergencyLook(colour = AlertingCoral, short = "тривога") }

/** A small warning-triangle glyph drawn in [tint]. */
@Composable
fun WarningMark(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(14.dp)) {
        // Path coordinates are on a 24-unit grid, and s scales them to the shorter side, so a 14dp
        // canvas gives 14/24 dp per unit. A size already set on modifier takes precedence, as with
        // the 13.dp from EmergencyPill.
        val s = size.minDimension / 24f
        val tri = Path().apply {           // triangle with round joins
            moveTo(12f * s, 3f * s)
            lineTo(22f * s, 21f * s)
            lineTo(2f * s, 21f * s)
            close()
        }
        // Stroke width scales with s, so the line weight stays proportional at any size.
        drawPath(tri, tint, style = Stroke(width = 2.2f * s, join = StrokeJoin.Round))
        // The stem (y 10–15) and the dot at y 18 form the exclamation mark inside the triangle.
        drawLine(tint, Offset(12f * s, 10f * s), Offset(12f * s, 15f * s),
            strokeWidth = 2.2f * s, cap = StrokeCap.Round)
        drawCircle(tint, 1.3f * s, Offset(12f * s, 18f * s))
    }
}

/** Compact emergency badge. */
@Composable
fun EmergencyPill(modifier: Modifier = Modifier) {
    Row(modifier
        .clip(RoundedCornerShape(10.dp))
        .background(LocalEmergencyLook.current.colour.copy(alpha = 0.16f))
        .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        WarningMark(LocalEmergencyLook.current.colour, Modifier.size(13.dp))
        // The leading space separates the label from the glyph.
        Text(" " + LocalEmergencyLook.current.short,
            color = LocalEmergencyLook.current.colour, fontSize = 12.sp)
    }
}

/** Group picker over the groups available for this region. */
@Composable
fun QueueDialog(data: RegionData?, current: String, onChoose: (String) -> Unit, onClose: () -> Unit) {
    // With null data or snapshot, both sources are null and an empty list reaches sortedGroups.
    val snap = data?.snapshot
    // Named groups first; otherwise every group that appears in any day's schedule.
    val groups = sortedGroups(snap?.groupNames?.keys?.takeIf { it.isNotEmpty() }
        ?: snap?.days?.values?.flatMap { it.keys }?.distinct().orEmpty())
    Dialog(onDismissRequest = onClose) { queueDialogContent(groups, onClose, current, onChoose) }
}
