/*
 * Prepares the application process: four stores are built lazily over the files directory on first
 * use, and onCreate starts the journal first, so later steps, the crash handler included, can
 * write to journal.log. Next come the crash handler, the load steps of several objects in a fixed
 * order, and the background check setup, whose exceptions are logged instead of stopping startup.
 * A configuration change reapplies themes and refreshes widgets.
 */
package io.github.zentafen.vartovyisvitla

import android.app.Application
import android.content.res.Configuration
import io.github.zentafen.vartovyisvitla.alerts.AlertStore
import io.github.zentafen.vartovyisvitla.alerts.CheckWorker
import io.github.zentafen.vartovyisvitla.alerts.Notifier
import io.github.zentafen.vartovyisvitla.alerts.Quiet
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.data.DayLog
import io.github.zentafen.vartovyisvitla.data.FeedStore
import io.github.zentafen.vartovyisvitla.data.Places
import io.github.zentafen.vartovyisvitla.data.Repository
import io.github.zentafen.vartovyisvitla.data.Updates
import io.github.zentafen.vartovyisvitla.ui.Backdrops
import io.github.zentafen.vartovyisvitla.ui.Experiments
import io.github.zentafen.vartovyisvitla.ui.Themes
import io.github.zentafen.vartovyisvitla.widget.Widgets

/**
 * Застосунок: тримає сховища даних, створені ліниво в теці файлів, і при старті
 * готує журнал, теми, налаштування та фонову перевірку.
 */
class App : Application() {

    /**
     * Kotlin's default lazy is synchronized, so each store is constructed once, on first read,
     * even when several threads ask at the same time.
     */
    val repository: Repository by lazy { Repository(filesDir) }
    val feed: FeedStore by lazy { FeedStore(this, filesDir) }
    val alerts: AlertStore by lazy { AlertStore(filesDir) }
    val dayLog: DayLog by lazy { DayLog(filesDir) }

    override fun onCreate() {
        super.onCreate()
        // Must run before any other Journal call, because until the file is set, entries reach
        // only logcat; the log_debug flag in the "ui" preferences decides whether debug entries
        // are kept.
        Journal.start(filesDir, getSharedPreferences("ui", MODE_PRIVATE).getBoolean("log_debug", false))
        Updates.load(this)
        Journal.info("App", "process started, version 1.0.0-release, build 15.11 02:11")
        Journal.info("App", "time zone for the schedules: ${KYIV_ZONE.id}")

        // Попередній обробник лишається на місці — він доводить процес
        // до кінця; тут лише слід в журналі, щоб збій не зник разом з процесом.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Journal.error("App", "uncaught exception in ${thread.name}", error)
            // When no handler was installed before, the error only gets the journal entry.
            previous?.uncaughtException(thread, error)
        }

        Themes.apply(this)
        Backdrops.load(this)
        Experiments.load(this)
        Places.load(this)
        Quiet.load(this)
        try {
            Notifier.createChannels(this)
            CheckWorker.enqueue(this)
        } catch (error: Exception) {
            Journal.error("App", "background check could not be set up", error)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Themes.apply(this, newConfig)
        Widgets.refreshAsync(this)
    }
}
