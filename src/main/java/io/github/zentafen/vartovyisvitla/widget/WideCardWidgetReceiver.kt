/*
 * A receiver that hands the system's widget broadcasts to the WideCardWidget held in its
 * glanceAppWidget property.
 */
package io.github.zentafen.vartovyisvitla.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WideCardWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WideCardWidget()
}
