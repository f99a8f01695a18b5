package io.github.zentafen.vartovyisvitla.alerts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Moment
import io.github.zentafen.vartovyisvitla.core.PowerEvent
import io.github.zentafen.vartovyisvitla.core.clearText
import io.github.zentafen.vartovyisvitla.core.momentOf
import io.github.zentafen.vartovyisvitla.core.powerEvents
import io.github.zentafen.vartovyisvitla.core.powerText
import io.github.zentafen.vartovyisvitla.data.Location

import java.time.LocalDateTime

private const val TAG = "PowerMoments"
private const val EXTRA_LOCATION = "location"
private const val EXTRA_AT = "at"

/**
 * Сповіщення про початок і кінець відключення за графіком: один будильник на локацію, на її
 * найближчу межу — коли світло за графіком зникає або з'являється.
 */
object PowerMoments {

    /** Set the alarms again over what is known. */
    fun schedule(context: Context) {
        val app = context.applicationContext as App
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)

        for (location in app.repository.locations.value) {
            val next = if (location.notifyPower) nextEvent(app, location, now) else null
            // Cancelling stops an alarm left over from an earlier schedule or from a switch now off.
            if (next == null) {
                cancel(app, location)
                continue
            }
            setAlarm(app, location, next)
        }
    }

    /** The first boundary after [now], today or tomorrow. */
    private fun nextEvent(app: App, location: Location, now: LocalDateTime): PowerEvent? {
        val snapshot = app.repository.regions.value[location.region]?.snapshot ?: return null
        return powerEvents(snapshot, location.group, now.toLocalDate()).firstOrNull { it.at.isAfter(now) }
    }

    /**
     * The request code comes from the location id, and the receiver keeps these apart from the
     * reminders' alarms. Extras are not part of PendingIntent matching, so cancel finds the alarm
     * with the default empty moment.
     */
    private fun intent(context: Context, location: Location, at: String = ""): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            location.id.hashCode(),
            Intent(context, PowerMomentReceiver::class.java)
                .putExtra(EXTRA_LOCATION, location.id)
                .putExtra(EXTRA_AT, at),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun setAlarm(context: Context, location: Location, event: PowerEvent) {
        val millis = event.at.atZone(KYIV_ZONE).toInstant().toEpochMilli()
        val pending = intent(context, location, event.at.toString())
        try {
            val exact = setAlarm(context, millis, pending)
            Journal.debug(
                TAG,
                "${location.name}: power ${if (event.isOff) "off" else "on"} at ${event.at}" +
                    if (exact) "" else " (inexact)",
            )
        } catch (e: SecurityException) {
            Journal.error(TAG, "${location.name}: the alarm was refused", e)
        }
    }

    private fun cancel(context: Context, location: Location) {
        context.getSystemService(AlarmManager::class.java).cancel(intent(context, location))
    }

    /**
     * Fire the alarm: the boundary is looked up again, since the schedule may have changed since
     * the alarm was set, and the notice tells the state the schedule gives now.
     */
    fun fire(context: Context, locationId: String, at: String) {
        val app = context.applicationContext as App
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)

        val location = app.repository.locations.value.firstOrNull { it.id == locationId }
        if (location == null) {
            Journal.debug(TAG, "power moment for a location that is gone: $locationId")
            return
        }

        val snapshot = app.repository.regions.value[location.region]?.snapshot
        // Looked up from the boundary's own day, so one just after midnight is still found.
        val event = snapshot?.let { s ->
            runCatching { LocalDateTime.parse(at) }.getOrNull()?.let { powerEvents(s, location.group, it.toLocalDate()) }
                ?.firstOrNull { it.at.toString() == at }
        }
        val moment = momentOf(snapshot, location.group, now)
        when {
            event == null -> Journal.info(TAG, "${location.name}: the change at $at is no longer planned")
            // A late alarm whose state has already passed shows nothing.
            event.isOff != (moment is Moment.Off) -> Journal.info(TAG, "${location.name}: too late for $at")
            // Read at the firing moment, so turning the switch off silences an alarm already set.
            !location.notifyPower -> Journal.debug(TAG, "${location.name}: start and end notices are off")
            else -> powerText(moment, clearText(snapshot, location.group, now.toLocalDate()))?.let { text ->
                Notifier.show(app, Channel.POWER, location, text.title, text.body)
            }
        }

        // Set the alarm for the next boundary.
        schedule(app)
    }
}
