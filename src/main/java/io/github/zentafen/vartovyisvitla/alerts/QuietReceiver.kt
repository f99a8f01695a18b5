package io.github.zentafen.vartovyisvitla.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.Journal

/** Lets the held notifications out: the quiet hours have ended. Nothing here but one call. */
class QuietReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Journal.debug("Quiet", "alarm: the end of the quiet hours")
        // An exception escaping onReceive would crash the app, so a failure here is only logged.
        try {
            Quiet.releaseIfDue(context)
        } catch (e: Exception) {
            Journal.error("Quiet", "held notifications could not be shown", e)
        }
    }
}
