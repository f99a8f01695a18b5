package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.core.regionSite
import io.github.zentafen.vartovyisvitla.data.RegionData
import java.time.Duration
import java.time.Instant
import kotlin.ranges.coerceAtMost

// ── Status line with region site link ───────────────────────────────────────
@Composable
fun FreshnessLine(regionId: String, data: RegionData?, fresh: String, modifier: Modifier = Modifier) {
    // With no snapshot the age counts as 0, so no staleness warning. toMinutes truncates, so 59
    // min 59 s still counts as 59 and is not stale.
    val age = data?.snapshot?.collectedAt?.let { Duration.between(it, Instant.now()).toMinutes().toInt() } ?: 0
    val site = regionSite(regionId)
    val message = when {
        // A fetch error outranks staleness; only one message is shown.
        data?.error?.isNotEmpty() == true -> "Не вдалося оновити дані"
        age >= 60 -> "Графік може бути застарілим"
        else -> ""
    }
    val handler = LocalUriHandler.current
    StatusLine(modifier) {
        if (message.isEmpty()) {
            Text(
                fresh,
                modifier = modifier.fillMaxWidth(),
                color = groundMuted,
                fontSize = 10.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                softWrap = false,
                maxLines = 1,
            )
        } else {
            val linkSuffix = if (site.isNotEmpty()) "  ·  перевір на сайті ДТЕК ↗" else ""
            // The tap is disabled when the region has no site, matching the missing link suffix.
            Text(
                message + linkSuffix,
                modifier = modifier.fillMaxWidth().clickable(enabled = site.isNotEmpty()) { handler.openUri(site) },
                color = Palette.gold,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * The padding comes after the draw modifier, so content is inset 10dp at the end while the bar is
 * drawn at the outer right edge, inside that gutter.
 */
fun Modifier.scrollbar(state: ScrollState): Modifier = this.drawWithContent {
    drawContent()
    val max = state.maxValue
    // An unmeasured ScrollState reports Int.MAX_VALUE, and a max of 0 or less means nothing
    // scrolls; no bar is drawn in either case.
    if (max <= 0 || max == Int.MAX_VALUE) return@drawWithContent
    // The cap keeps the bar within short containers, so the offset below never goes negative.
    val barHeight = 20.dp.toPx().coerceAtMost(size.height)
    // For example, a height of 200px, a 40px bar and value at half of max give (200 − 40) × 0.5 =
    // 80px.
    val barOffset = (size.height - barHeight) * state.value / max
    val barWidth = 3.dp.toPx()
    drawRoundRect(color = Palette.gold.copy(alpha = 0.8f), topLeft = Offset(size.width - barWidth, barOffset), size = Size(barWidth, barHeight), cornerRadius = CornerRadius(barWidth / 2))
}.padding(end = 10.dp)

/** Rounded, tinted background for status pills. The tint is solid without a
 *  backdrop and thinned to 40% alpha when a backdrop is chosen. */
@Composable
fun Modifier.statusGlass(): Modifier {
    val choice by Backdrops.choice.collectAsState()
    val baseTint = if (choice == BackdropChoice.NONE) Palette.card else Palette.card.copy(alpha = 0.40f)
    return this
        .clip(RoundedCornerShape(4.dp))
        .background(baseTint)
        .padding(horizontal = 0.dp, vertical = 2.dp)
}
