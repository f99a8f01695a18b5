package io.github.zentafen.vartovyisvitla.alerts

import android.content.Context

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.Change
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.describe
import io.github.zentafen.vartovyisvitla.core.detectChanges
import io.github.zentafen.vartovyisvitla.data.DayLog
import io.github.zentafen.vartovyisvitla.data.Updates
import io.github.zentafen.vartovyisvitla.widget.Widgets

import java.time.LocalDate
import java.time.LocalDateTime

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "Checker"

/**
 * One pass of the app's work: read the data, judge the changes, send the notifications,
 * and refresh the widgets.
 */
object Checker {
    // Keeps two checks from running at the same time.
    private val running = Mutex()

    suspend fun run(context: Context, reason: String) {
        // runFeed takes the same lock, so a channel tick waits until a full check has finished,
        // and the reverse.
        running.withLock {
            val app = context.applicationContext as App
            Journal.debug(TAG, "check started ($reason)")
            try {
                // An exception at any step skips the rest of this block, so a failed refresh means
                // no announcements and no widget refresh on this pass.
                app.repository.refreshAll()
                Quiet.releaseIfDue(app)
                keepDays(app)
                // The changes are judged against what was remembered before the new
                // picture is stored.
                announce(app)
                FeedWatch.run(app)
                Reminders.schedule(app)
                Widgets.refresh(app)
            } catch (e: Exception) {
                Journal.error(TAG, "check failed ($reason)", e)
            }
            // Scheduled whether or not the check above succeeded.
            FeedTick.schedule(app)
            try {
                // Kept in its own try so its failure is logged apart from a failed check.
                Updates.daily(app)
            } catch (e: Exception) {
                Journal.error(TAG, "the update check failed", e)
            }
        }
    }

    /**
     * Only the channels: reads them and refreshes the widgets.
     */
    suspend fun runFeed(context: Context) {
        running.withLock {
            val app = context.applicationContext as App
            Journal.debug(TAG, "channels read (tick)")
            try {
                FeedWatch.run(app)
                Widgets.refresh(app)
            } catch (e: Exception) {
                Journal.error(TAG, "channels could not be read (tick)", e)
            }
        }
    }

    /**
     * Keeps today's and tomorrow's hours per subscription in the day log.
     */
    private fun keepDays(app: App) {
        val today = LocalDate.now(KYIV_ZONE)
        val regions = app.repository.regions.value
        for (location in app.repository.locations.value) {
            val snapshot = regions[location.region]?.snapshot ?: continue
            for (day in listOf(today, today.plusDays(1))) {
                val hours = snapshot.hours(day, location.group) ?: continue
                app.dayLog.record(DayLog.key(location.region, location.group), day, hours)
            }
        }
    }

    private fun announce(app: App) {
        // Read the clock once so every location is judged against the same moment.
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)
        val today = now.toLocalDate()
        val regions = app.repository.regions.value
        for (location in app.repository.locations.value) {
            val data = regions[location.region] ?: continue
            val snapshot = data.snapshot ?: continue
            // Null means nothing was ever stored for this location; a stored empty map is not
            // null.
            val remembered = app.alerts.notified(location.id)
            val changes = detectChanges(
                (remembered ?: emptyMap()).mapKeys { LocalDate.parse(it.key) },
                snapshot,
                location.group,
                now,
            )
            // On first sight nothing is announced; the fetched days only become the baseline for
            // the next check.
            if (remembered == null) {
                Journal.debug(TAG, "${location.name}: first sight, ${changes.second.size} day(s) taken in")
            } else {
                for (change in changes.first) {
                    val text = describe(change, today)
                    Journal.info(TAG, "${location.name}: ${text.title} (${change.day})")
                    // History is written even when the matching notification kind is switched off.
                    app.alerts.addHistory(HistoryEntry(location.id, now.toString(), text.title, text.body))
                    // Only a newly appeared day other than today goes to the tomorrow channel;
                    // every other change, including one that appears for today, goes to the
                    // changes channel.
                    val tomorrow = change is Change.Appeared && change.day != today
                    when {
                        tomorrow && location.notifyTomorrow ->
                            Notifier.show(app, Channel.TOMORROW, location, text.title, text.body)
                        !tomorrow && location.notifyChanges ->
                            Notifier.show(app, Channel.CHANGES, location, text.title, text.body)
                        else -> Journal.debug(TAG, "${location.name}: this kind is switched off")
                    }
                }
            }
            // Nothing to store when there were no changes and the remembered days are the
            // same ones the fetch holds now.
            if (remembered != null && changes.first.isEmpty() &&
                remembered.keys == changes.second.keys.map { it.toString() }.toSet()
            ) continue
            // Keys are stored as ISO date strings, the form parsed back above.
            app.alerts.remember(location.id, changes.second.mapKeys { it.key.toString() })
        }
    }
}
