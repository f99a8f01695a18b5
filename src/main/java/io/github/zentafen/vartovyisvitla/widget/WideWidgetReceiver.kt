/*
 * A receiver that hands the system's widget broadcasts to the WideWidget held in its
 * glanceAppWidget property.
 */
package io.github.zentafen.vartovyisvitla.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WideWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WideWidget()
}
