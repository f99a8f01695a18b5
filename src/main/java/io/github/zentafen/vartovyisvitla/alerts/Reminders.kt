package io.github.zentafen.vartovyisvitla.alerts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Outage
import io.github.zentafen.vartovyisvitla.core.reminderText
import io.github.zentafen.vartovyisvitla.core.upcomingOutages
import io.github.zentafen.vartovyisvitla.data.Location

import java.time.LocalDateTime

private const val TAG = "Reminders"
private const val EXTRA_LOCATION = "location"
private const val EXTRA_START = "start"

/**
 * Schedules reminders: an alarm at "the start of the next outage, minus the warning time that
 * was set". One alarm per location, and only for its nearest announced outage not yet reminded of.
 */
object Reminders {

    /** Set the alarms again over what is known. */
    fun schedule(context: Context) {
        val app = context.applicationContext as App
        // Seconds are dropped so that all comparisons below use the same moment in the same zone
        // as the outage times.
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)

        for (location in app.repository.locations.value) {
            val next = nextOutage(app, location, now)
            // Cancelling here stops an alarm left over from an earlier schedule from firing for
            // this location.
            if (next == null || location.remindMinutes <= 0) {
                cancel(app, location)
                continue
            }
            // A reminder time already past is moved a few seconds ahead, so it still fires.
            val remindAt = next.start
                .minusMinutes(location.remindMinutes.toLong())
                .coerceAtLeast(now.plusSeconds(5))
            // There is one PendingIntent per location, so this replaces any alarm set for it
            // earlier.
            setAlarm(app, location, next, remindAt)
        }
        PowerMoments.schedule(app)
    }

    /**
     * The outage already reminded of is stored as start.toString(), the same form fire passes to
     * markReminded, so it is skipped here.
     */
    private fun nextOutage(app: App, location: Location, now: LocalDateTime): Outage? {
        val data = app.repository.regions.value[location.region] ?: return null
        val snapshot = data.snapshot ?: return null
        val alreadyRemindedFor = app.alerts.reminded(location.id)
        return upcomingOutages(snapshot, location.group, now.toLocalDate()).firstOrNull {
            it.start.isAfter(now) && it.start.toString() != alreadyRemindedFor
        }
    }

    /**
     * The request code comes from the location id. Extras are not part of PendingIntent matching,
     * so cancel finds the alarm with the default empty start.
     */
    private fun intent(context: Context, location: Location, start: String = ""): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            location.id.hashCode(),
            Intent(context, ReminderReceiver::class.java)
                .putExtra(EXTRA_LOCATION, location.id)
                .putExtra(EXTRA_START, start),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun setAlarm(context: Context, location: Location, outage: Outage, at: LocalDateTime) {
        val millis = at.atZone(KYIV_ZONE).toInstant().toEpochMilli()
        val pending = intent(context, location, outage.start.toString())

        try {
            val exact = setAlarm(context, millis, pending)
            Journal.debug(
                TAG,
                "${location.name}: reminder at $at for the outage at ${outage.start}" +
                    if (exact) "" else " (inexact)",
            )
        } catch (e: SecurityException) {
            // There is no permission to set the alarm up.
            Journal.error(TAG, "${location.name}: the alarm was refused", e)
        }
    }

    private fun cancel(context: Context, location: Location) {
        context.getSystemService(AlarmManager::class.java).cancel(intent(context, location))
    }

    /**
     * Fire the alarm: re-resolve the outage by the saved moment and show the notice.
     *
     * The schedule may have changed since the alarm was set, so the outage is looked up again.
     */
    fun fire(context: Context, locationId: String, start: String) {
        val app = context.applicationContext as App
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)

        // If the location is gone, this returns without rescheduling, since there is nothing left
        // to set an alarm for.
        val location = app.repository.locations.value.firstOrNull { it.id == locationId }
        if (location == null) {
            Journal.debug(TAG, "reminder for a location that is gone: $locationId")
            return
        }

        val snapshot = app.repository.regions.value[location.region]?.snapshot
        val outage = snapshot?.let { upcomingOutages(it, location.group, now.toLocalDate()) }
            ?.firstOrNull { it.start.toString() == start }
        when {
            // The schedule has changed: the alarm will be set over what is known right now.
            outage == null -> Journal.info(TAG, "${location.name}: the outage at $start is no longer planned")
            // A late alarm for an outage that has already begun shows nothing.
            !outage.start.isAfter(now) -> Journal.info(TAG, "${location.name}: too late for $start")
            // The setting is read at the firing moment, so turning reminders off also silences an
            // alarm that was already set.
            location.remindMinutes <= 0 -> Journal.debug(TAG, "${location.name}: reminders are off")
            else -> {
                val text = reminderText(outage, now)
                Notifier.show(app, Channel.REMINDERS, location, text.title, text.body)
                // Marking after the notice lets the schedule below move on to the following
                // outage.
                app.alerts.markReminded(location.id, start)
            }
        }

        // Set the alarm for the next outage, and the PowerMoments alarms as well.
        schedule(app)
    }
}

/**
 * Sets [pending] off at [millis] even while the phone idles, and tells whether the alarm is exact.
 * Throws SecurityException when there is no permission to set it up.
 */
internal fun setAlarm(context: Context, millis: Long, pending: PendingIntent): Boolean {
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    // Before Android 12, exact alarms need no grant. Without the grant, an inexact alarm is
    // set, which the system may delay.
    val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    if (exact) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pending)
    } else {
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pending)
    }
    return exact
}
