/*
 * Rate-limits manual checks with a rolling one-hour window of timestamps, stored as
 * comma-separated milliseconds in private SharedPreferences. refusal reads that window and returns
 * either a user-facing reason or an empty string when no limit applies. count appends the current
 * time. Both methods are synchronized on the object, so their reads and writes do not interleave.
 */
package io.github.zentafen.vartovyisvitla.alerts

import android.content.Context
import io.github.zentafen.vartovyisvitla.core.shortDuration

/** Ліміт ручних перевірок: не більше MANUAL_PER_HOUR за годину і не частіше, ніж раз на MANUAL_GAP_SECONDS. */
object ManualChecks {
    private const val PREFS = "checks"
    private const val KEY = "manual" // "millis,millis,..."

    @Synchronized
    fun refusal(context: Context): String {
        val now = System.currentTimeMillis()
        val all = times(context)
        val last = all.maxOrNull()
        return when {
            all.size >= MANUAL_PER_HOUR -> {
                val freeAt = all.min() + 3_600_000L
                // This is the number of minutes until the oldest stamp leaves the window, plus one
                // so the result rounds up. For example, if the oldest stamp is 59.5 minutes old,
                // 30 000 ms remain, and 0 + 1 gives 1 minute.
                val wait = (freeAt - now) / 60_000 + 1
                "Максимум ручних перевірок за годину ($MANUAL_PER_HOUR) вичерпано. " +
                    "Зачекай ${shortDuration(wait.toInt())} — автоматичні перевірки тим часом тривають."
            }
            // If the last check was 15 s ago, the message says 60 - 15 = 45 s.
            last != null && now - last < MANUAL_GAP_SECONDS * 1000 ->
                "Щойно перевірено. Наступна ручна перевірка — за " +
                    "${MANUAL_GAP_SECONDS - (now - last) / 1000} с."
            else -> ""
        }
    }

    @Synchronized
    fun count(context: Context) {
        // Writing back the filtered list also drops stamps older than an hour, so the stored
        // string never grows past one hour's worth of checks.
        val fresh = times(context) + System.currentTimeMillis()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, fresh.joinToString(","))
            .apply()
    }

    /**
     * A missing key splits into one blank piece, which toLongOrNull discards, so the result is an
     * empty list.
     */
    private fun times(context: Context): List<Long> {
        val hourAgo = System.currentTimeMillis() - 3_600_000L
        return (
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "").orEmpty()
            )
            .split(',')
            .mapNotNull { it.toLongOrNull() }
            .filter { it > hourAgo }
    }
}
