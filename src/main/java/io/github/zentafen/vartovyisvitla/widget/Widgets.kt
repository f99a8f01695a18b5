/*
 * Redraws all Glance widgets and keeps two alarms armed: one for the earliest coming light-state
 * change (or sun turn in the adaptive theme), and one for the next minute while any dial widget
 * exists. A full refresh applies the theme, bumps the version counter, updates every widget type
 * and then reschedules both alarms, so the tick alarm's receiver, which calls refresh, re-arms it
 * each time. A check asked from a widget sets the refreshing flag, starts CheckWorker and is ended
 * by refreshDone, with a one-minute fallback clearing the spinner if that never happens.
 */
package io.github.zentafen.vartovyisvitla.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.alerts.CheckWorker
import io.github.zentafen.vartovyisvitla.alerts.ManualChecks
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Moment
import io.github.zentafen.vartovyisvitla.core.momentOf
import io.github.zentafen.vartovyisvitla.core.nextSunTurn
import io.github.zentafen.vartovyisvitla.ui.ThemeChoice
import io.github.zentafen.vartovyisvitla.ui.Themes
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "Widgets"

/**
 * The spinner may stay on for 60 000 ms, one minute, before the fallback in refreshRequested
 * clears it.
 */
private const val REFRESH_TIMEOUT_MILLIS = 60_000L

/**
 * Перемальовка віджетів і планування наступних оновлень.
 */
object Widgets {

    /** Фоновий скоуп; збій одного оновлення не зупиняє інших. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Чи триває перевірка, запитана з віджета (поки так, показується спінер). */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /** Лічильник перемальовок, за яким віджети бачать зміну. */
    private val _version = MutableStateFlow(0L)
    /**
     * Only refresh increments it, starting from 0, so it counts full redraws since the process
     * started.
     */
    val version: StateFlow<Long> = _version

    /** Лічильник хвилинних перемальовок циферблатів. */
    private val _minute = MutableStateFlow(0L)
    /**
     * Only refreshDials increments it, so minute ticks are kept apart from full redraws.
     */
    val minute: StateFlow<Long> = _minute

    /**
     * Перевірка за запитом із віджета.
     *
     * Якщо запит не відхилено, вмикає спінер, перемальовує віджети й запускає перевірку.
     */
    suspend fun refreshRequested(context: Context) {
        Journal.info("Widgets", "refresh asked from a widget")
        // A non-empty string means the request is refused, and that string is the message shown to
        // the user.
        val refusal = ManualChecks.refusal(context)
        if (refusal.isNotEmpty()) {
            Journal.info("Widgets", "widget refresh refused: $refusal")
            // Пояснюємо відмову коротким повідомленням.
            withContext(Dispatchers.Main) {
                // Toast needs a Looper thread, which is why this call switches to the Main
                // dispatcher.
                Toast.makeText(context, refusal, Toast.LENGTH_LONG).show()
            }
            return
        }
        // The check is counted only after it passes the refusal test, so a refused request is
        // never counted but a failed start still is.
        ManualChecks.count(context)
        _refreshing.value = true
        // The redraw happens with the flag already set, so the spinner appears before the check
        // starts.
        refresh(context)
        try {
            CheckWorker.runOnce(context)
        } catch (t: Exception) {
            Journal.error("Widgets", "the check could not be started", t)
            // If the check cannot start, nothing will report back, so the spinner is cleared at
            // once.
            refreshDone(context)
        }
        // Запобіжник: якщо перевірка не відзвітувала за хвилину, знімаємо спінер.
        Widgets.scope.launch {
            delay(REFRESH_TIMEOUT_MILLIS)
            // If refreshDone already ran, the flag is false and this does nothing.
            if (_refreshing.value) {
                Journal.warn("Widgets", "the check asked from a widget did not report back in time")
                refreshDone(context)
            }
        }
    }

    /**
     * Завершення перевірки, запитаної з віджета: знімає спінер і перемальовує віджети.
     */
    suspend fun refreshDone(context: Context) {
        Journal.debug("Widgets", "refresh from a widget is done")
        // The flag is cleared before the redraw, so the redrawn widgets no longer show the
        // spinner.
        _refreshing.value = false
        refresh(context)
    }

    /**
     * Перемальовує всі віджети й переплановує наступні оновлення. Помилки лише записує в журнал.
     */
    suspend fun refresh(context: Context) {
        // One try covers every step, so an exception in one widget type's update skips the later
        // widget types and both reschedules.
        try {
            Themes.apply(context)
            // The counter is bumped before any update call in this pass.
            _version.value = _version.value + 1
            SmallWidget().updateAll(context)
            WideWidget().updateAll(context)
            SmallCardWidget().updateAll(context)
            WideCardWidget().updateAll(context)
            DialWidget().updateAll(context)
            // Rescheduling after the redraw keeps both alarms in line with the current data and
            // the current number of dials.
            scheduleTick(context)
            scheduleMinute(context)
        } catch (t: Exception) {
            Journal.error("Widgets", "widgets could not be redrawn", t)
        }
    }

    /**
     * Кілька відкладених перемальовок після налаштування віджета.
     */
    fun refreshAfterSetup(context: Context) {
        val app = context.applicationContext
        Widgets.scope.launch {
            // The delays run in sequence and add up, so the redraws come about 600 ms and then 2.6
            // s after the call.
            for (ms in listOf(600L, 2_000L)) {
                delay(ms)
                Journal.debug("Widgets", "redrawing after a set-up, $ms ms on")
                refresh(app)
            }
        }
    }

    /**
     * Щохвилинна перемальовка циферблатів.
     */
    suspend fun refreshDials(context: Context) {
        try {
            // Only the dials are updated here; the version counter stays the same and the tick
            // alarm is not rescheduled.
            _minute.value = _minute.value + 1
            DialWidget().updateAll(context)
            scheduleMinute(context)
        } catch (t: Exception) {
            Journal.error("Widgets", "the dial widgets could not be redrawn", t)
        }
    }

    /**
     * Будильник на початок наступної хвилини, поки є хоч один циферблат.
     */
    private suspend fun scheduleMinute(context: Context) {
        val app = context.applicationContext
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        // Request code 1 and the dial receiver keep this PendingIntent apart from the tick alarm,
        // so cancelling one leaves the other.
        val pending = PendingIntent.getBroadcast(
            app, 1, Intent(app, DialMinuteReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Немає циферблатів — будильник не потрібен.
        val hasHandles = GlanceAppWidgetManager(app).getGlanceIds(DialWidget::class.java).isNotEmpty()
        if (!hasHandles) {
            alarmManager.cancel(pending)
            return
        }
        // Трохи після межі наступної хвилини.
        val current = System.currentTimeMillis()
        // For example, 125 000 ms gives 125000 / 60000 = 2, then (2 + 1) × 60000 + 300 = 180 300,
        // which is 300 ms past the next minute; at exactly 120 000 ms the result is also 180 300,
        // never the current instant.
        val next = (current / 60_000L + 1L) * 60_000L + 300L
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                // RTC does not wake the device, so an alarm that falls due during sleep is
                // delivered when the device next wakes.
                alarmManager.setExact(AlarmManager.RTC, next, pending)
            } else {
                alarmManager.set(AlarmManager.RTC, next, pending)
            }
        } catch (e: SecurityException) {
            Journal.error("Widgets", "the minute alarm of the dials was refused", e)
        }
    }

    /** Перемальовка без очікування. */
    fun refreshAsync(context: Context) {
        val app = context.applicationContext
        // The refresh runs on the supervisor scope, so its failure does not cancel other launched
        // work, and refresh already logs its own exceptions.
        scope.launch { refresh(app) }
    }

    /**
     * Будильник на найближчу зміну стану світла в будь-якій локації, а в адаптивній темі
     * ще й на найближчий схід чи захід сонця.
     */
    private fun scheduleTick(context: Context) {
        val app = context.applicationContext as App
        // Times are taken in KYIV_ZONE, the same zone used below to turn the chosen time into
        // epoch milliseconds.
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0)
        val snapshots = app.repository.regions.value
        val adaptive = Themes.choice.value == ThemeChoice.ADAPTIVE
        // For each location, an Off moment gives the time power returns and an On moment gives the
        // next outage start; any other Moment kind gives nothing.
        val base = app.repository.locations.value.mapNotNull { loc ->
            when (val m = momentOf(snapshots[loc.region]?.snapshot, loc.group, now)) {
                is Moment.Off -> m.until
                is Moment.On -> m.nextStart
                else -> null
            }
        } + listOfNotNull(
            if (adaptive) nextSunTurn().atZone(KYIV_ZONE).toLocalDateTime() else null,
        )
        // The earliest candidate wins; if no location gives a time and the theme is not adaptive,
        // the list is empty and any pending tick alarm is cancelled.
        val earliest = base.minOrNull() ?: run {
            // Немає чого чекати — знімаємо будильник.
            app.getSystemService(AlarmManager::class.java)
                .cancel(PendingIntent.getBroadcast(
                    app, 0, Intent(app, WidgetTickReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ))
            return
        }
        val manager = app.getSystemService(AlarmManager::class.java)
        // This uses the same request code 0 and target as the cancel above, so setting it replaces
        // the previous tick alarm rather than adding a second one.
        val pending = PendingIntent.getBroadcast(
            app, 0, Intent(app, WidgetTickReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The alarm fires 5 s past the boundary, so an outage ending at 14:00:00 Kyiv time redraws
        // at 14:00:05, after the state has turned.
        val at = earliest.plusSeconds(5).atZone(KYIV_ZONE).toInstant().toEpochMilli()
        try {
            // Без дозволу на точні будильники ставимо неточний.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()) {
                // Unlike the minute alarm, RTC_WAKEUP with AllowWhileIdle wakes the device and may
                // fire during Doze.
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
            Journal.debug("Widgets", "next redraw at $earliest")
        } catch (t: SecurityException) {
            Journal.error("Widgets", "the redraw alarm was refused", t)
        }
    }
}
