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
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.MainActivity
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.ui.Experiments
import io.github.zentafen.vartovyisvitla.ui.Palette

/** The day-graph widget: a dial drawn into a bitmap. */
class DialWidget : GlanceAppWidget() {

    /**
     * Exact mode composes for the widget's real size, so LocalSize matches the space the bitmap
     * fills.
     */
    override val sizeMode = SizeMode.Exact
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val app = context.applicationContext as App
        provideContent {
            val prefs = currentState<Preferences>()
            val pinnedId = prefs[WIDGET_LOCATION]
            // Without a per-widget setting the hatch follows the app's current experiment value;
            // the 12-hour face is off by default.
            val hatch = prefs[WIDGET_HATCH] ?: Experiments.hatch.value
            val twelve = prefs[WIDGET_TWELVE] ?: false
            val version by Widgets.version.collectAsState()
            val minute by Widgets.minute.collectAsState()
            val skin = WidgetStyle.of(prefs)
            val size = LocalSize.current

            // The chosen location, or else the first one, pinned ones first.
            val location = remember(version, pinnedId) {
                // Read inside remember, so the list is fetched again only when version or the
                // pinned id changes.
                val all = app.repository.locations.value
                all.firstOrNull { it.id == pinnedId }
                    ?: all.sortedByDescending { it.pinned }.firstOrNull()
            }
            // Keyed on every input to the drawing, so the bitmap is redrawn only when one of them
            // changes; a new minute or version tick from Widgets forces a fresh dial.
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
                        backed = skin.ground < 0.6f,
                    )
                } catch (e: Exception) {
                    // A failed draw is logged and becomes null, so the widget shows a text message
                    // instead of failing the whole update.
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
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the task instead
        // of stacking another copy.
        val launch = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (location != null) {
            // Intent.filterEquals compares data but ignores extras, so a per-location URI keeps
            // the tap intents of different locations distinct.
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
            // Null here means either no location exists or drawing threw.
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
                    style = TextStyle(color = ColorProvider(Palette.muted)),
                )
            }
        }
    }
}
