/*
 * Binds the dial widget to the platform's app-widget broadcasts; when the last dial instance is
 * removed, it logs that and starts a background refresh through Widgets.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

import io.github.zentafen.vartovyisvitla.Journal

internal class DialWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DialWidget()
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Journal.info("DialWidget", "the last dial widget is gone")
        Widgets.refreshAsync(context)
    }
}
