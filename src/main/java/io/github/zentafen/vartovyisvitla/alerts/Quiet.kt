package io.github.zentafen.vartovyisvitla.alerts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.inQuietHours
import io.github.zentafen.vartovyisvitla.data.Location

import java.io.File
import java.time.LocalDateTime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Keys of the quiet-hours settings in the "ui" prefs.
private const val TAG = "Quiet"
/**
 * Renaming a key loses the value already saved under the old one.
 */
private const val PREFS = "ui"
private const val KEY_ON = "quiet_on"
private const val KEY_FROM = "quiet_from"
private const val KEY_TO = "quiet_to"
private const val KEY_DAYS = "quiet_days"

/**
 * Тихі години: сповіщення, що прийшли всередині вікна, чекають у файлі held.json і
 * показуються, коли вікно скінчиться (будильник [QuietReceiver] або наступна перевірка).
 */
object Quiet {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Holds the defaults until load runs.
     */
    private val _hours = MutableStateFlow(QuietHours())
    val hours: StateFlow<QuietHours> = _hours

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val defaults = QuietHours()
        // Days are kept as strings, the form a string set can hold.
        _hours.value = QuietHours(
            on = prefs.getBoolean(KEY_ON, defaults.on),
            from = prefs.getInt(KEY_FROM, defaults.from),
            to = prefs.getInt(KEY_TO, defaults.to),
            days = prefs.getStringSet(KEY_DAYS, null)?.mapNotNull { it.toIntOrNull() }?.toSet() ?: defaults.days,
        )
    }

    /** Нові тихі години: запам'ятати й одразу випустити те, що вже не мусить чекати. */
    fun set(context: Context, hours: QuietHours) {
        _hours.value = hours
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ON, hours.on)
            .putInt(KEY_FROM, hours.from)
            .putInt(KEY_TO, hours.to)
            .putStringSet(KEY_DAYS, hours.days.map { it.toString() }.toSet())
            .apply()
        Journal.info(TAG, "quiet hours: $hours")
        releaseIfDue(context)
    }

    /**
     * Забирає сповіщення, якщо зараз тихі години: воно чекає кінця вікна. False — показувати
     * зараз.
     */
    @Synchronized
    fun takes(
        context: Context,
        channel: Channel,
        location: Location,
        title: String,
        body: String,
        heading: String?,
        post: String?,
    ): Boolean {
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)
        val end = endOf(_hours.value, now) ?: return false
        write(context, read(context) + Held(channel.id, location.id, title, body, heading, now.toString(), post))
        Journal.info(TAG, "held till $end: [${channel.id}] ${location.name}: $title")
        arm(context, end)
        return true
    }

    /**
     * Показує відкладені сповіщення, якщо тихі години скінчились; інакше ставить будильник на
     * їхній кінець.
     */
    @Synchronized
    fun releaseIfDue(context: Context) {
        val held = read(context)
        if (held.isEmpty()) return
        val end = endOf(_hours.value, LocalDateTime.now(KYIV_ZONE).withNano(0))
        if (end != null) {
            arm(context, end)
            return
        }
        // Cleared before showing, so a failure below never shows the same notice twice.
        write(context, emptyList())
        val app = context.applicationContext as App
        Journal.info(TAG, "quiet hours over: ${held.size} held notification(s)")
        for (notice in held) {
            // A location removed meanwhile has nobody to tell.
            val location = app.repository.locations.value.firstOrNull { it.id == notice.locationId } ?: continue
            val channel = Channel.entries.firstOrNull { it.id == notice.channel } ?: continue
            Notifier.show(
                app, channel, location, notice.title, notice.body, notice.heading,
                evenIfQuiet = true, post = notice.post,
            )
        }
    }

    /** Кінець вікна, в якому лежить [now], або null поза тихими годинами. */
    private fun endOf(hours: QuietHours, now: LocalDateTime): LocalDateTime? {
        val minute = now.hour * 60 + now.minute
        if (!hours.on || !inQuietHours(hours.from, hours.to, hours.days, now.dayOfWeek.value, minute)) return null
        // A night window that began this evening ends tomorrow; every other one ends today.
        val day = if (hours.from > hours.to && minute >= hours.from) now.toLocalDate().plusDays(1) else now.toLocalDate()
        return day.atStartOfDay().plusMinutes(hours.to.toLong())
    }

    /** One alarm for the end of the window; arming again replaces it. */
    private fun arm(context: Context, at: LocalDateTime) {
        val app = context.applicationContext
        val pending = PendingIntent.getBroadcast(
            app, 0, Intent(app, QuietReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val millis = at.atZone(KYIV_ZONE).toInstant().toEpochMilli()
        try {
            setAlarm(app, millis, pending)
        } catch (e: SecurityException) {
            Journal.error(TAG, "the alarm for the end of the quiet hours was refused", e)
        }
    }

    private fun file(context: Context) = File(context.filesDir, "held.json")

    private fun read(context: Context): List<Held> {
        val file = file(context)
        if (!file.exists()) return emptyList()
        return try {
            json.decodeFromString<List<Held>>(file.readText())
        } catch (e: Exception) {
            Journal.error(TAG, "held notifications cannot be read", e)
            emptyList()
        }
    }

    private fun write(context: Context, held: List<Held>) {
        try {
            file(context).writeText(json.encodeToString(held))
        } catch (e: Exception) {
            Journal.error(TAG, "held notifications cannot be written", e)
        }
    }
}
