package io.github.zentafen.vartovyisvitla.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.widget.Widgets

/** Sets the alarms, the checks and the widgets up again when a restart broadcast arrives. */
class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Journal.info("Reminders", "restart: ${intent.action}")
        // All steps share one try, so a failure in one skips every step after it.
        try {
            // Alarms do not survive a reboot, so they are set again from what is stored.
            Reminders.schedule(context)
            // Re-arm the release of the held notifications too.
            Quiet.releaseIfDue(context)
            // Re-enqueue the periodic check.
            CheckWorker.enqueue(context)
            // Repaint the widgets.
            Widgets.refreshAsync(context)
        } catch (e: Exception) {
            Journal.error("Reminders", "could not set up after ${intent.action}", e)
        }
    }
}
