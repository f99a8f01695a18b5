package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import io.github.zentafen.vartovyisvitla.core.isDaylight
import kotlin.math.max

@Composable
fun EmptyArt(modifier: Modifier = Modifier) {
    val day = isDaylight()
    val mtn = Color(if (Palette.isLight) 0xFF9C957E else 0xFFE8E2C6)
    val mtnMid = Palette.emerald.copy(alpha = if (Palette.isLight) 0.45f else 0.35f)
    val mtnFront = Palette.emerald.copy(alpha = if (Palette.isLight) 0.85f else 0.70f)
    val poleCol  = Palette.muted
    val gold = Palette.gold
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // pole bases
        val poles = listOf(
            Offset(w * 0.10f, h * 0.80f), Offset(w * 0.26f, h * 0.68f),
            Offset(w * 0.76f, h * 0.86f), Offset(w * 0.92f, h * 0.87f),
        )
        val top = h * 0.34f
        val sagAmt = h * 0.08f
        // wires between pole tops
        poles.zipWithNext().forEach { (a, b) ->
            val pa = Offset(a.x, a.y - top + h * 0.02f)
            // Adding 0.02h moves the wire end down from the pole tip onto the upper crossbar,
            // which sits at s = 0.02.
            val pb = Offset(b.x, b.y - top + h * 0.02f)
            val path = Path().apply {
                moveTo(pa.x, pa.y)
                // The control point sits sagAmt below the lower end, but a quadratic curve only
                // reaches half way to it: level ends dip about 0.04h.
                quadraticTo((pa.x + pb.x) / 2, max(pa.y, pb.y) + sagAmt, pb.x, pb.y)
            }
            drawPath(path, poleCol, style = Stroke(width = h * 0.008f))
        }
        // daylight: solid sun disc with halo
        val moonC = Offset(w * 0.5f, h * 0.42f)
        if (day) {
            drawCircle(gold.copy(alpha = 0.16f), h * 0.40f, moonC)
            drawCircle(gold.copy(alpha = 0.22f), h * 0.31f, moonC)
            drawCircle(gold, h * 0.22f, moonC)
        } else {
        // dark sky: crescent moon + a few stars, FIXED relative positions
        val stars = listOf(0.12f to 0.14f, 0.20f to 0.34f, 0.31f to 0.10f, 0.38f to 0.28f,
            0.64f to 0.12f, 0.70f to 0.30f, 0.80f to 0.08f, 0.86f to 0.24f,
            0.93f to 0.40f, 0.06f to 0.46f, 0.47f to 0.06f, 0.58f to 0.04f)
        stars.forEach { (fx, fy) ->
            val col = mtn.copy(alpha = 0.75f)
            // Larger stars are those whose x, as a truncated percent, is divisible by 3, so star
            // sizes are fixed and never change between redraws.
            val sr = (if (((fx * 100).toInt()) % 3 == 0) h * 0.014f else h * 0.009f)
            drawCircle(col, sr, Offset(w * fx, h * fy))
        }
        // The moon's glow radius reuses the pole height, 0.34h.
        drawCircle(mtn.copy(alpha = 0.10f), top, moonC)
        val moon = Path().apply { addOval(Rect(moonC, h * 0.22f)) }
        val cut = Path().apply { addOval(Rect(Offset(moonC.x + h * 0.10f, moonC.y - h * 0.06f), h * 0.19f)) }
        // The cut circle is smaller and shifted up-right, so only a lower-left crescent of the
        // moon stays.
        val crescent = Path().apply { op(moon, cut, PathOperation.Difference) }
        drawPath(crescent, mtn)
        }
        // back mountains
        val back = Path().apply {
            moveTo(0f, h * 0.86f); quadraticTo(w * 0.30f, h * 0.44f, w * 0.62f, h * 0.74f)
            quadraticTo(w * 0.82f, h * 0.9f, w, h * 0.80f); lineTo(w, h); lineTo(0f, h); close()
        }
        // Paint order sets the layering: sky first, then back mountains, poles, and front
        // mountains on top.
        drawPath(back, mtnMid)
        // poles with two crossbars each
        poles.forEach { p ->
            drawLine(poleCol, p, Offset(p.x, p.y - top), h * 0.013f, StrokeCap.Round)
            listOf(0.02f, 0.10f).forEach { s ->
                drawLine(poleCol,
                    Offset(p.x - w * 0.035f, p.y - top + h * s),
                    Offset(p.x + w * 0.035f, p.y - top + h * s), h * 0.013f, StrokeCap.Round)
            }
        }
        // foreground mountains
        val front = Path().apply {
            moveTo(0f, h * 0.92f); quadraticTo(w * 0.22f, h * 0.78f, w * 0.48f, h * 0.90f)
            quadraticTo(w * 0.74f, h * 1.0f, w, h * 0.86f); lineTo(w, h); lineTo(0f, h); close()
        }
        drawPath(front, mtnFront)
    }
}
