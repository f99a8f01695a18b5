package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds part of the Intro.kt top-level declarations: the summary
// picture with its weekly chart, its helper functions and the week constants.
// Used here, declared in other parts:
//   @Composable private fun SideChip(label: String, color: Color?, selected: Boolean, modifier: Modifier)
//   @Composable private fun TotalLine(color: Color, label: String, value: String, highlighted: Boolean, accent: Color)
//   private fun drawWeek(scope: DrawScope, left: Float, stepX: Float, bottom: Float, top: Float, color: Color, measurer: TextMeasurer, values: List<Float>, lineColor: Color, label: Int?)
//   private fun chartY(bottom: Float, top: Float, value: Float): Float
@Composable
private fun SummaryPicture() {
    val textMeasurer = rememberTextMeasurer()
    val gridColor = Palette.faint
    val lightColor = Palette.emerald
    val noLightColor = Palette.red
    val bg3 = Palette.faint
    val muted = Palette.muted
    val textColor = Palette.text
    androidx.compose.foundation.layout.Column {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(bg3)
                .padding(3.dp),
        ) {
            SideChip(label = "Усе", color = null, selected = true, modifier = Modifier.weight(1f))
            // The weights 1 : 1.3 : 1.3 give the two longer labels more room; the first chip gets
            // about 28%.
            SideChip(label = "Без світла", color = noLightColor, selected = false, modifier = Modifier.weight(1.3f))
            SideChip(label = "Зі світлом", color = lightColor, selected = false, modifier = Modifier.weight(1.3f))
        }
        androidx.compose.foundation.Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .padding(top = 10.dp),
        ) {
            val left = 26.dp.toPx()
            // The top padding leaves 200dp to draw in. That keeps 38dp below the baseline for the
            // day names placed 8dp under it.
            val bottom = size.height - 38.dp.toPx()
            val top = 14.dp.toPx()
            val usable = size.width - left - 14.dp.toPx()
            // Seven days give six gaps, so index 6 ends exactly at left + usable.
            val stepX = usable / 6f

            val style = TextStyle(color = muted, fontSize = 10.sp)
            listOf(0, 6, 12, 18, 24).forEach { h ->
                val y = chartY(bottom, top, h.toFloat())
                drawLine(
                    color = gridColor,
                    start = Offset(left, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.dp.toPx(),
                )
                val layout = textMeasurer.measure(h.toString(), style)
                drawText(
                    textLayoutResult = layout,
                    topLeft = Offset(0f, chartY(bottom, top, h.toFloat()) - layout.size.height / 2f),
                )
            }

            // The off-power fill runs down to the baseline between days 0 and 6. It is drawn
            // before the lines so they stay on top.
            val pathOff = Path().apply {
                moveTo(chartX(left, this@Canvas, stepX, 0), chartY(bottom, top, WEEK_OFF[0]))
                (1 until 7).forEach { i ->
                    lineTo(chartX(left, this@Canvas, stepX, i), chartY(bottom, top, WEEK_OFF[i]))
                }
                lineTo(chartX(left, this@Canvas, stepX, 6), bottom)
                lineTo(chartX(left, this@Canvas, stepX, 0), bottom)
                close()
            }
            drawPath(pathOff, color = noLightColor.copy(alpha = 0.18f))

            drawWeek(this, left, stepX, bottom, top, lightColor, textMeasurer, WEEK_OFF, noLightColor, 4)
            drawWeek(this, left, stepX, bottom, top, lightColor, textMeasurer, WEEK_ON, lightColor, null)

            val labelStyle = TextStyle(color = textColor, fontSize = 12.sp)
            listOf("пн", "вт", "ср", "чт", "пт", "сб", "нд").forEachIndexed { i, name ->
                val layout = textMeasurer.measure(name, labelStyle)
                // Each name is centered under its day's point.
                val x = chartX(left, this, stepX, i) - layout.size.width / 2f
                drawText(layout, topLeft = Offset(x, bottom + 8.dp.toPx()))
            }
        }
        // The totals are fixed text. WEEK_OFF sums to 65.2 and WEEK_ON to 102.3, so editing the
        // lists leaves these strings unchanged.
        TotalLine(
            color = noLightColor,
            label = "Без світла",
            value = "65 год 30 хв",
        )
        TotalLine(
            color = offSchedule,
            label = "з них поза графіком",
            value = "10 год 48 хв",
            highlighted = true,
            accent = offSchedule,
        )
        TotalLine(
            color = lightColor,
            label = "Зі світлом",
            value = "102 год 30 хв",
        )
    }
}

/**
 * The 8dp inset keeps the first point clear of the hour labels. Index 6 lands at left + 8dp +
 * usable, which is 6dp short of the right edge.
 */
private fun chartX(left: Float, scope: DrawScope, stepX: Float, index: Int): Float =
    left + with(scope) { 8.dp.toPx() } + index * stepX

/**
 * Hours off power per day, Monday first; chartX reads indices 0..6, so both lists need seven
 * entries. Each pair sums to about 24, e.g. 11.2 + 12.7 = 23.9.
 */
private val WEEK_OFF = listOf(11.2f, 8.0f, 7.6f, 5.5f, 14.8f, 10.7f, 7.4f)

private val WEEK_ON = listOf(12.7f, 15.9f, 16.4f, 18.5f, 9.1f, 13.2f, 16.5f)
