/*
 * Handles the alarm broadcast that Widgets.scheduleTick sets for the next state change by
 * redrawing every widget on a background coroutine.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.Journal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Redraws the widgets when a state boundary is reached.
 */
class WidgetTickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Journal.debug("Widgets", "state boundary: redrawing")
        // goAsync keeps the broadcast open after onReceive returns, and finish in the finally
        // block closes it even if refresh throws.
        val result = goAsync()
        val app = context.applicationContext
        CoroutineScope(Dispatchers.Default).launch {
            try {
                Widgets.refresh(app)
            } finally {
                result.finish()
            }
        }
    }
}
