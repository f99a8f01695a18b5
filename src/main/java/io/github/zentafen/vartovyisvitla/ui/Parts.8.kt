package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.Snapshot
import io.github.zentafen.vartovyisvitla.core.regionSite
import java.time.LocalDate

// Currently selected hour of the hour bars; -1 = collapsed.
private fun expandedHour(expanded: MutableIntState): Int = expanded.intValue

/**
 * True only for OFF_EXTRA mismatches; every other kind gives false.
 */
private fun againstOff(it: Mismatch): Boolean = it.kind == MismatchKind.OFF_EXTRA

// Tapping the already selected hour collapses it; any other hour gets selected.
private fun toggleExpandedHour(i: Int, expanded: MutableIntState) {
    // Writing -1 collapses the bars, so -1 must never be a valid hour index.
    setExpandedHour(expanded, if (i == expandedHour(expanded)) -1 else i)
}

@Composable
fun EmptyState(onAdd: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyArt(Modifier.size(240.dp, 130.dp))
        Spacer(Modifier.height(18.dp))
        Text(
            "Ще немає жодної локації",
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Text(
            "Обери регіон і свою чергу — і графік відключень завжди буде під рукою.",
            modifier = Modifier.padding(top = 6.dp),
            color = Palette.muted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // Padding comes after tinted and clickable, so the tinted shape and the tap target both
        // cover the padded area, not only the text.
        Text(
            "\uFF0B Додати локацію",
            modifier = Modifier
                .tinted(Palette.gold, RoundedCornerShape(12.dp))
                .clickable(onClick = onAdd)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            color = onTinted(Palette.gold),
            fontSize = 15.sp,
        )
    }
}

@Composable
fun NoSchedule(
    snapshot: Snapshot?,
    day: LocalDate,
    regionId: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The snapshot may be null here; it is passed on unchanged, together with the day and the
    // compact flag.
    val (title, hint) = noScheduleWords(snapshot, day, compact)
    val site = regionSite(regionId)
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Compact mode shrinks the art to 60% width and 100dp height; otherwise it takes 75% width
        // and 140dp.
        EmptyArt(
            Modifier
                .fillMaxWidth(if (compact) 0.6f else 0.75f)
                .height(if (compact) 100.dp else 140.dp)
        )
        // Compact mode uses the larger top gap (20dp against 12dp), offsetting its shorter art.
        NoScheduleHint(
            hint,
            regionId,
            Modifier.padding(top = if (compact) 20.dp else 12.dp),
            compact,
            title,
        )
    }
}
