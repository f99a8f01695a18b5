package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Тижневий графік (7 точок)
private val WEEK_ON = listOf(12.7f, 15.9f, 16.4f, 18.5f, 9.1f, 13.2f, 16.5f)

private val WEEK_OFF = listOf(11.2f, 8.0f, 7.6f, 5.5f, 14.8f, 10.7f, 7.4f)

// ───────────────────── DRAW: week ─────────────────────
private fun DrawScope.drawWeek(
    startX: Float, stepX: Float, top: Float, height: Float,
    offColor: Color, measurer: TextMeasurer,
    values: List<Float>, lineColor: Color, highlightIndex: Int?
) {
    // Six segments join seven points, so values needs at least seven entries; segment i runs from
    // point i to point i + 1.
    for (i in 0 until 6) {
        // відрізок, що веде до виділеної точки, малюється кольором відключення
        val segmentColor = if (highlightIndex != null && i + 1 == highlightIndex) OffSchedule else lineColor
        drawLine(
            segmentColor,
            Offset(weekX(startX, stepX, i), weekY(top, height, values[i])),
            Offset(weekX(startX, stepX, i + 1), weekY(top, height, values[i + 1])),
            strokeWidth = 2.dp.toPx()
        )
    }
    values.forEachIndexed { i, v ->
        val color = if (highlightIndex == null || i != highlightIndex) lineColor else OffSchedule
        drawCircle(color, radius = 4.dp.toPx(), center = Offset(weekX(startX, stepX, i), weekY(top, height, v)))
        val amps = if (lineColor == offColor) WEEK_OFF else WEEK_ON
        // true — підпис над точкою, false — під нею
        val inside = lineColor == offColor || v > amps[i]
        // Whole values drop the decimal part; others keep one digit with a comma, e.g. 12.7 →
        // "12,7", 16.0 → "16".
        val text = if (v % 1f == 0f) {
            v.toInt().toString()
        } else {
            "%.1f".format(v).replace('.', ',')
        }
        val result = measurer.measure(text, style = TextStyle(color = color, fontSize = 10.sp))
        drawText(
            result,
            topLeft = Offset(
                weekX(startX, stepX, i) - result.size.width / 2f,
                if (inside) weekY(top, height, v) - result.size.height - 4.dp.toPx()
                else weekY(top, height, v) + 5.dp.toPx()
            )
        )
    }
}
