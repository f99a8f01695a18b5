/*
 * Takes the reminder alarm's location id and outage start from its extras and hands them to
 * Reminders.fire, logging any exception rather than letting it escape.
 */
package io.github.zentafen.vartovyisvitla.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.Journal

/** Fires on the alarm and hands firing over to [Reminders]. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val locationId = intent.getStringExtra("location").orEmpty()
        val start = intent.getStringExtra("start").orEmpty()
        Journal.debug("Reminders", "alarm: $locationId $start")
        try {
            // fire ends by calling schedule, so a throw before then leaves the next alarm unset.
            Reminders.fire(context, locationId, start)
        } catch (e: Exception) {
            Journal.error("Reminders", "reminder failed", e)
        }
    }
}
