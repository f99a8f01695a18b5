/*
 * Binds the plain status widget to app-widget broadcasts, with only the Glance receiver's default
 * behaviour.
 */
package io.github.zentafen.vartovyisvitla.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

internal class SmallWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SmallWidget()
}
