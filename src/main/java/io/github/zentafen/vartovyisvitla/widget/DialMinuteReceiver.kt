package io.github.zentafen.vartovyisvitla.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Moves the dials' hands when a minute turns over; refreshDials arms the next minute.
 */
class DialMinuteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Keeps the broadcast alive after onReceive returns, until finish is called.
        val result = goAsync()
        val app = context.applicationContext
        CoroutineScope(Dispatchers.Default).launch {
            try {
                Widgets.refreshDials(app)
            } finally {
                result.finish()
            }
        }
    }
}
