/*
 * Draws the day's outage dial for one location into a square bitmap and shows it in a home-screen
 * widget that opens the app when tapped. provideGlance reads the widget's own preferences (chosen
 * location, hatch, twelve-hour mode, style), picks a location from the repository and redraws the
 * bitmap only when one of its remember keys changes. dialBitmap collects today's and tomorrow's
 * hours, the emergency state and mismatches, draws the ring with drawDayDial on an off-screen
 * canvas, then stacks centred text lines over it. A drawing failure is logged and replaced by a
 * text message.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.currentState
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.Text
import androidx.glance.text.TextStyle as GlanceTextStyle
import androidx.glance.unit.ColorProvider

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.ui.Experiments
import io.github.zentafen.vartovyisvitla.ui.Palette
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.booleanPreferencesKey
import io.github.zentafen.vartovyisvitla.core.MismatchKind
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.dayStretches
import io.github.zentafen.vartovyisvitla.core.intervals
import io.github.zentafen.vartovyisvitla.data.emergencyOf
import io.github.zentafen.vartovyisvitla.ui.DialLived
import io.github.zentafen.vartovyisvitla.ui.DialPaint
import io.github.zentafen.vartovyisvitla.ui.dialWords
import io.github.zentafen.vartovyisvitla.ui.drawDayDial
import io.github.zentafen.vartovyisvitla.ui.hatchColour
import io.github.zentafen.vartovyisvitla.ui.lookOf
import io.github.zentafen.vartovyisvitla.ui.todayMismatches
import java.time.LocalDateTime

/** The day-graph widget: a dial drawn into a bitmap. */
class DialWidget : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize report the widget's real size, which dialBitmap turns into the
     * bitmap's side.
     */
    override val sizeMode = SizeMode.Exact
    /**
     * Per-widget preferences hold WIDGET_LOCATION, WIDGET_HATCH and WIDGET_TWELVE, read through
     * currentState below.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val app = context.applicationContext as App
        provideContent {
            val prefs = currentState<Preferences>()
            val pinnedId = prefs[WIDGET_LOCATION]
            // A widget without its own hatch setting follows the global experiment value;
            // twelve-hour mode defaults to off.
            val hatch = prefs[WIDGET_HATCH] ?: Experiments.hatch.value
            val twelve = prefs[WIDGET_TWELVE] ?: false
            // version and minute are used as remember keys, so a repository change or a new minute
            // forces a fresh location lookup and bitmap.
            val version by Widgets.version.collectAsState()
            val minute by Widgets.minute.collectAsState()
            val skin = WidgetStyle.of(prefs)
            val size = LocalSize.current

            // The chosen location, or else the first one, pinned ones first.
            val location = remember(version, pinnedId) {
                // If pinnedId is null or names a removed location, the fallback sort puts pinned
                // locations first while keeping their list order; an empty list gives null and the
                // "add a location" prompt.
                val all = app.repository.locations.value
                all.firstOrNull { it.id == pinnedId }
                    ?: all.sortedByDescending { it.pinned }.firstOrNull()
            }
            // skin.ground is a key because it decides onWallpaper: a ground of 0.5 is below 0.6,
            // so the dial is drawn with text shadows for a see-through card.
            val rendered: Bitmap? = remember(version, minute, location?.id, hatch, twelve, size, skin.ground) {
                if (location == null) null
                else try {
                    dialBitmap(
                        context,
                        app,
                        location,
                        size,
                        hatch,
                        twelve,
                        onWallpaper = skin.ground < 0.6f,
                    )
                } catch (e: Exception) {
                    // Returning null here, with location still set, makes Content show the "could
                    // not draw" text instead of the dial.
                    Journal.error("DialWidget", "the dial could not be drawn", e)
                    null
                }
            }

            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .appWidgetBackground()
                    .cornerRadius(skin.corner(22)),
            ) {
                Content(context, location, rendered, skin)
            }
        }
    }

    @Composable
    private fun Content(context: Context, location: Location?, bitmap: Bitmap?, skin: WidgetStyle) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one on every tap.
        val launch = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (location != null) {
            // The target location travels both in the data URI and as an extra; with no location
            // the intent asks the app to add one.
            launch.data = Uri.parse("vartovyi://location/${location.id}")
                .also { launch.putExtra("location", location.id) }
        } else {
            launch.data = Uri.parse("vartovyi://add")
                .also { launch.putExtra("add_location", true) }
        }
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                // No ground (0) lets the wallpaper show through,
                // fully opaque keeps the card colour.
                .background(Palette.card.copy(alpha = skin.ground))
                .cornerRadius(skin.corner(22))
                .clickable(actionStartActivity(launch)),
            contentAlignment = Alignment.Center,
        ) {
            // Fit keeps the square bitmap undistorted inside a widget that is not square.
            if (bitmap != null) {
                Image(
                    provider = ImageProvider(bitmap),
                    contentDescription = "Графік дня",
                    modifier = GlanceModifier.fillMaxSize().padding(4.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(
                    text = if (location == null) "Додай локацію в застосунку" else "Не вдалося намалювати",
                    style = GlanceTextStyle(color = ColorProvider(Palette.muted)),
                )
            }
        }
    }
}

/*
 * The day-dial widget's picture: the dial is drawn with the app's own DrawScope code onto
 * an off-screen canvas, and the resulting bitmap is what the widget shows.
 */

private val TAG = "DialWidget"
/**
 * Boolean preference keys stored per widget; a missing value falls back to the defaults chosen in
 * provideGlance.
 */
internal val WIDGET_HATCH: Preferences.Key<Boolean> = booleanPreferencesKey("hatch")
internal val WIDGET_TWELVE: Preferences.Key<Boolean> = booleanPreferencesKey("twelve")

/* Upper bound of the bitmap's side in pixels. */

private const val DIAL_MAX_PX: Int = 1100

/**
 * Builds the dial bitmap synchronously; the caller catches any exception it throws.
 */
fun dialBitmap(
    context: Context,
    app: App,
    location: Location,
    size: DpSize,
    hatch: Boolean,
    twelve: Boolean,
    onWallpaper: Boolean
): Bitmap {
    val density = Density(context)
    // Side in pixels is the smaller widget dimension times density, clamped to 200..1100; a
    // 180×110 dp widget at density 2.75 gives 110 × 2.75 = 302 px, and 400 dp at density 3 clamps
    // to 1100.
    val side = (minOf(size.width.value, size.height.value) * density.density).toInt().coerceIn(200, DIAL_MAX_PX)
    // Time is always taken in the Kyiv zone, whatever the device's zone.
    val now = LocalDateTime.now(KYIV_ZONE)
    val snapshot = app.repository.regions.value[location.region]?.snapshot
    // hours is null when the region has no snapshot; every derived list then falls back to empty.
    val hours = snapshot?.hours(now.toLocalDate(), location.group)
    val tomorrow = snapshot?.hours(now.toLocalDate().plusDays(1), location.group)
    // Minute of the day, 0..1439.
    val nowMin = now.hour * 60 + now.minute
    val emergency = emergencyOf(location, app.repository.emergencies.value)
    val emergent = emergency != null
    val look = lookOf(emergency)
    // During an emergency no mismatches are computed, so offs and ons stay empty.
    val mismatches = if (emergent) emptyList() else todayMismatches(
        location, hours, app.feed.events.value, app.feed.lab.value, app.feed.rules, now
    )
    // offs holds extra outages plus any ongoing mismatch, whatever its kind.
    val offs = mismatches.filter { it.kind == MismatchKind.OFF_EXTRA || it.ongoing }
    val ons = mismatches.filter { it.kind == MismatchKind.ON_EXTRA }
    val off = hours?.let { intervals(it) } ?: emptyList()
    val maybe = hours?.let { intervals(it, true) } ?: emptyList()
    val stretches = hours?.let { dayStretches(it) } ?: emptyList()
    // Ring thickness as a fraction of the side: 0.085, or 0.10625 in twelve-hour mode.
    val ring = (if (twelve) 1.25f else 1f) * 0.085f

    /* The hour labels must fit outside the ring, so the density is scaled down for small sides. */
    val resolver = createFontFamilyResolver(context)
    val label = TextMeasurer(resolver, density, LayoutDirection.Ltr)
        .measure("22", TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold)).size
    // labelReach is how far an hour label reaches: 20 dp plus half the larger side of a bold "22".
    val labelReach = with(density) { 20.dp.toPx() } + maxOf(label.width, label.height) / 2f
    val sidePx = side.toFloat()
    // Space outside the ring, (0.13 − ring/2) × side, divided by labelReach; with a 302 px side
    // and ring 0.085 the space is 26.4 px, so a reach of 75 px gives a scale of about 0.35. The
    // result never exceeds 1.
    val scale = ((0.13f - ring / 2f) * sidePx / labelReach).coerceAtMost(1f)
    // Inside the draw scope every dp and sp shrinks by scale; fontScale is kept.
    val drawDensity = Density(density.density * scale, density.fontScale)
    val measurer = TextMeasurer(resolver, drawDensity, LayoutDirection.Ltr)
    val shadow = if (onWallpaper) Shadow(Color.Black.copy(alpha = 0.6f), Offset(0f, 1f), 4f) else null
    val lived = DialLived(
        hatch,
        hatchColour(Experiments.hatchTone.value),
        Experiments.hatchStep.value,
        Experiments.hatchPattern.value
    )

    // The bitmap is square, side × side pixels.
    val bitmap = ImageBitmap(side, side)
    val canvas = Canvas(bitmap)
    // The scope uses drawDensity, so every dp or sp conversion inside it is already multiplied by
    // scale.
    CanvasDrawScope().draw(drawDensity, LayoutDirection.Ltr, canvas, Size(sidePx, sidePx)) {
        // The twelve-hour argument picks the half of the day: nowMin / 720 is 0 before noon and 1
        // from noon on, e.g. 13:05 → 785 / 720 = 1.
        drawDayDial(
            DialPaint(
                off, maybe, stretches, nowMin, emergent, -1, null,
                Palette.night, Palette.card, false, 0f,
                if (hours == null) "" else null,
                if (twelve) nowMin / 720 else null,
                offs, ring, lived, shadow,
                Palette.text, Palette.muted, look.colour
            ),
            measurer
        )

        /* The text lines in the middle of the dial, stacked and centred. */
        val textScale = (sidePx / density.density / 340f).coerceIn(0.6f, 1.3f)
        // textScale, set just above, is the side in dp over 340, clamped to 0.6..1.3; a 302 px
        // side at density 2.75 is about 110 dp, giving 0.32 and so 0.6.
        val lines = if (hours != null) {
            val words = dialWords(
                hours, tomorrow, off, stretches, offs, ons, -1, nowMin, emergent,
                false, look.colour, look.word
            )
            // The first interval in list order that starts after now; an outage already under way
            // does not count.
            val next = off.firstOrNull { it.startMin > nowMin }
            // An emergency gives an empty hint, which listOfNotNull then drops.
            val hint = when {
                emergent -> ""
                next != null -> "наступне відключення о " + clockOf(next.startMin)
                else -> "без відключень на сьогодні"
            }
            // Empty above, below and hint lines are left out; the main line is always kept.
            listOfNotNull(
                Triple(words.above, Palette.muted, 13f).takeIf { words.above.isNotEmpty() },
                Triple(words.main, words.colour, 24f),
                Triple(words.below, Palette.muted, 14f).takeIf { words.below.isNotEmpty() },
                Triple(hint, Palette.muted, 12f).takeIf { hint.isNotEmpty() },
            )
        } else {
            // Without a schedule, only the current time and a "no schedule yet" line are shown.
            listOf(
                Triple("зараз " + clockOf(nowMin), Palette.muted, 13f),
                Triple("Графіка ще немає", Palette.muted, 16f),
            )
        }
        // Dividing by scale cancels the shrinking in drawDensity, so text size follows textScale
        // alone; the 24 sp main line is the only Medium-weight one.
        val laid = lines.map { (text, colour, fontSize) ->
            measurer.measure(
                text,
                TextStyle(
                    color = colour,
                    fontSize = (fontSize * textScale / scale).sp,
                    fontWeight = if (fontSize >= 24f) FontWeight.Medium else FontWeight.Normal
                )
            )
        }
        // The gap is cancelled against scale the same way, leaving 2 dp times textScale at the
        // real density.
        val gap = 2.dp.toPx() * textScale / scale
        val total = laid.sumOf { it.size.height }
        // Starts the block so that all heights plus the gaps between lines are centred on the
        // dial's middle.
        var y = center.y - (total + (laid.size - 1) * gap) / 2f
        for (line in laid) {
            // Each line is centred horizontally by its own measured width.
            drawText(line, topLeft = Offset(center.x - line.size.width / 2f, y))
            y += line.size.height + gap
        }
    }
    // Converted so that Glance's ImageProvider can take it.
    return bitmap.asAndroidBitmap()
}

/**
 * Formats a minute of the day as hours:minutes, e.g. 785 → "13:05".
 */
private fun clockOf(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)
