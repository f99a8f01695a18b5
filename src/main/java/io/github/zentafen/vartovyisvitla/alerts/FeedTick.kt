package io.github.zentafen.vartovyisvitla.alerts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Minutes between readings. */
const val FEED_TICK_MINUTES: Long = 5

private const val TAG = "FeedTick"

/**
 * Periodic reading of the channel feed: an alarm that may fire while the
 * device is idle, re-reads the feed through the Checker and arms the next
 * tick.
 */
object FeedTick {
    /**
     * SupervisorJob keeps one failed pass from cancelling the scope for later ticks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Arms the next tick, or cancels the alarm when the feed's lab has
     *  nothing to read. */
    fun schedule(context: Context) {
        val app = context.applicationContext
        // The same request code and intent on every call match the armed alarm, so arming replaces
        // it and cancel removes it.
        val pi = PendingIntent.getBroadcast(
            app, 0, Intent(app, FeedTickReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val am = app.getSystemService(AlarmManager::class.java)
        if (!(app as App).feed.lab.value.any) {
            am.cancel(pi)
            return
        }
        // 5 minutes is 300_000 ms from now.
        val at = System.currentTimeMillis() + FEED_TICK_MINUTES * 60_000L
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (e: Exception) {
            Journal.error(TAG, "the next reading of the channels could not be set", e)
        }
    }

    /** Handles the firing: one Checker pass, then re-arming the next tick.
     *  `done` is called after the pass, whether it succeeded or not. */
    fun onAlarm(context: Context, done: () -> Unit) {
        val app = context.applicationContext as App
        scope.launch {
            try {
                Checker.runFeed(app)
            } finally {
                // In finally, so a failing pass still arms the next tick; each alarm fires once,
                // and this is the only re-arming shown.
                schedule(app)
                done()
            }
        }
    }
}
