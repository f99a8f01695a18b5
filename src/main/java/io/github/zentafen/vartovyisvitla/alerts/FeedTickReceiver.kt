package io.github.zentafen.vartovyisvitla.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the tick alarm and keeps the broadcast alive until the pass
 * has finished.
 */
class FeedTickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // onAlarm calls finish() after the pass, even if the pass throws.
        val pending = goAsync()
        FeedTick.onAlarm(context) { pending.finish() }
    }
}
