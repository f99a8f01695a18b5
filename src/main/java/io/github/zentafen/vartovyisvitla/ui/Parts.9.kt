package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.core.Snapshot
import io.github.zentafen.vartovyisvitla.core.regionSite
import java.time.LocalDate

/**
 * What to show when there's no scheduled outage for a day: an optional title,
 * the reason, and a link to the region's site when one is known.
 *
 * [compact] uses smaller type and tighter spacing for inline copies.
 */
@Composable
fun NoScheduleHint(
    hint: String,
    regionId: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    title: String? = null,
) {
    val site = regionSite(regionId)
    // Read during composition, because the click lambda below is not composable.
    val uriHandler = LocalUriHandler.current
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The pad is dropped when there is neither a title nor a hint, so only the site link can
        // remain.
        if (title != null || hint.isNotEmpty()) {
            // A centered title line plus a centered hint sentence on one ground pad.
            Column(
                modifier = Modifier.padding(horizontal = 12.dp).groundPad(horizontal = 8.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                title?.let {
                    Text(it, color = groundText(), fontSize = if (compact) 16.sp else 18.sp, textAlign = TextAlign.Center)
                }
                if (hint.isNotEmpty()) {
                    // Top spacing applies only when a title sits above the hint.
                    Text(hint, modifier = Modifier.padding(start = 4.dp, top = if (title != null) (if (compact) 4.dp else 6.dp) else 0.dp, end = 4.dp), color = groundMuted(),
                        fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = if (compact) 16.sp else 18.sp)
                }
            }
        }
        // An empty site from regionSite means no link for this region.
        if (site.isNotEmpty()) {
            Text(
                "Графік на сайті ДТЕК  ↗",
                modifier = Modifier
                    .padding(top = if (compact) 6.dp else 10.dp)
                    .groundPad(horizontal = 2.dp, vertical = 0.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { uriHandler.openUri(site) }
                    .padding(4.dp),
                color = Palette.blue,
                fontSize = 13.sp,
            )
        }
    }
}

/** The headline + sub-line for "no scheduled outages" on a given day: nothing
 *  loaded yet, no schedule published for the day yet, or a published day with
 *  no outages for this queue. */
fun noScheduleWords(snapshot: Snapshot?, day: LocalDate, compact: Boolean): Pair<String, String> = when {
    // Checked first so that the later branches can dereference snapshot.
    snapshot == null -> "Графік ще не завантажено" to
        "Застосунок завантажить його, щойно буде зв'язок."
    // A day missing from the snapshot counts as unpublished, not as outage-free. It reads "today"
    // only when the day equals the snapshot's own today.
    snapshot.days[day] == null -> "Графік на " + (if (day == snapshot.today) "сьогодні" else "цей день") + " ще не опубліковано" to
        ("ДТЕК зазвичай публікує графік увечері напередодні або зранку. " +
            if (compact) "Застосунок повідомить, щойно він з'явиться." else "Застосунок перевіряє сам і повідомить, щойно він з'явиться.")
    else -> ("Для цієї черги графіка на цей день немає" to "")
}
