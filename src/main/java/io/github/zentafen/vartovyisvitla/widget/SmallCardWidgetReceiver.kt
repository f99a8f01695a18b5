/*
 * Binds the card-style status widget to app-widget broadcasts, adding nothing beyond the Glance
 * receiver's defaults.
 */
package io.github.zentafen.vartovyisvitla.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver for [SmallCardWidget]. */

internal class SmallCardWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SmallCardWidget()
}
