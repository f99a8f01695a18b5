package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.core.Segment
import io.github.zentafen.vartovyisvitla.core.daySegments
import io.github.zentafen.vartovyisvitla.core.regionSite
import io.github.zentafen.vartovyisvitla.core.shortDuration
import io.github.zentafen.vartovyisvitla.data.RegionData
import java.time.Duration
import java.time.Instant

@Composable
fun DayBar(
    hours: List<String>,
    minuteNow: Int?,
    modifier: Modifier = Modifier,
    height: Dp = 12.dp,
    faded: Boolean = false,
) {
    val segs = daySegments(hours, minuteNow)
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(5.dp))
            .alpha(if (faded) 0.35f else 1f)
    ) {
        val cellW = size.width / segs.size
        segs.forEachIndexed { i, seg ->
            drawRect(
                color = segmentColour(seg),
                topLeft = Offset(i * cellW, 0f),
                size = Size(cellW, size.height),
            )
        }
        // cell separators
        val line = 1.dp.toPx()
        // Starts at 1 so that no separator is drawn on the outer edges. Every second separator is
        // drawn stronger.
        for (i in 1 until segs.size) {
            drawRect(
                color = Palette.text.copy(alpha = if (i % 2 == 0) 0.55f else 0.28f),
                topLeft = Offset(i * cellW - line / 2, 0f),
                size = Size(line, size.height),
            )
        }
        // "now" marker with a small halo
        if (minuteNow != null) {
            val w = 5.dp.toPx()
            // Maps the minute of day onto the bar (1440 minutes per day). Clamping keeps the whole
            // marker inside the clipped bar. For example, at width 300 px, minute 720 gives x =
            // 150; minute 0 gives x = w/2.
            val x = (size.width * minuteNow / 1440f).coerceIn(w / 2, size.width - w / 2)
            val lx = x - w / 2
            // The dark halo is drawn first, one line wider on each side, so the gold marker drawn
            // over it stays visible on any segment colour.
            drawRect(
                color = Palette.night, topLeft = Offset(lx - line, 0f),
                size = Size(w + 2 * line, size.height),
            )
            drawRect(
                color = Palette.gold, topLeft = Offset(lx, 0f),
                size = Size(w, size.height),
            )
        }
    }
}

// ── Freshness / source warning ─────────────────────────────────────────
@Composable
fun SourceWarning(regionId: String, data: RegionData?, modifier: Modifier = Modifier) {
    // A missing snapshot counts as 0 minutes, so it never produces the staleness warning.
    val minutes = data?.snapshot?.collectedAt?.let { Duration.between(it, Instant.now()).toMinutes().toInt() } ?: 0
    val err = !data?.error.isNullOrEmpty()

    // An update error takes precedence over staleness. If neither applies, nothing is composed.
    val text: String = when {
        err -> "Не вдалося оновити, основне джерело недоступне."
        minutes >= 60 -> "Джерело не оновлювалось ${shortDuration(minutes)} — графік може бути застарілим."
        else -> return
    }

    val site = regionSite(regionId)
    val uri = LocalUriHandler.current

    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = Palette.gold, fontSize = 12.sp, textAlign = TextAlign.Center)
        if (site.isNotEmpty()) {
            Text(
                "Перевір самостійно: ${site.removePrefix("https://www.")}",
                modifier = Modifier
                    .clickable { uri.openUri(site) }
                    .padding(vertical = 4.dp),
                color = Palette.leaf, fontSize = 12.sp,
                textDecoration = TextDecoration.Underline,
                textAlign = TextAlign.Center,
            )
        }
    }
}
