/*
 * Lists the app's notification channels as enum constants, each carrying the channel id, a
 * user-visible Ukrainian title and an Android NotificationManager importance level.
 */
package io.github.zentafen.vartovyisvitla.alerts

import android.app.NotificationManager

/**
 * Notification channels with their ids, titles and importance.
 */
enum class Channel(val id: String, val title: String, val importance: Int) {
    CHANGES("changes", "Зміни графіка", NotificationManager.IMPORTANCE_HIGH),
    REMINDERS("reminders", "Скоро відключення", NotificationManager.IMPORTANCE_HIGH),
    /**
     * Four of the nine channels use IMPORTANCE_DEFAULT: TOMORROW, POWER, WATER and UPDATES. On
     * Android this plays a sound without a heads-up banner, while the other five use
     * IMPORTANCE_HIGH.
     */
    TOMORROW("tomorrow", "Графік на завтра", NotificationManager.IMPORTANCE_DEFAULT),
    EMERGENCY("emergency", "Екстрені відключення", NotificationManager.IMPORTANCE_HIGH),
    POWER("power", "Початок і кінець відключення", NotificationManager.IMPORTANCE_DEFAULT),
    ACCIDENTS("accidents", "Аварії", NotificationManager.IMPORTANCE_HIGH),
    REAL_POWER("real_power", "Світло фактично", NotificationManager.IMPORTANCE_HIGH),
    WATER("water", "Вода", NotificationManager.IMPORTANCE_DEFAULT),
    UPDATES("updates", "Оновлення застосунку", NotificationManager.IMPORTANCE_DEFAULT),
}
