package io.github.zentafen.vartovyisvitla.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.Journal

/** Fires on the alarm and hands firing over to [PowerMoments]. */
class PowerMomentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras become empty strings, and an empty moment matches no boundary.
        val locationId = intent.getStringExtra("location").orEmpty()
        val at = intent.getStringExtra("at").orEmpty()
        Journal.debug("PowerMoments", "alarm: $locationId $at")
        try {
            PowerMoments.fire(context, locationId, at)
        } catch (e: Exception) {
            Journal.error("PowerMoments", "power moment failed", e)
        }
    }
}
