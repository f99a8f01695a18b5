/*
 * Runs when a widget action bound to this callback fires, and forwards a refresh request to
 * Widgets with the application context, not the caller's.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class RefreshAction : ActionCallback {
    override suspend fun onAction(
        context: Context, glanceId: GlanceId, parameters: ActionParameters
    ) {
        Widgets.refreshRequested(context.applicationContext)
    }
}
