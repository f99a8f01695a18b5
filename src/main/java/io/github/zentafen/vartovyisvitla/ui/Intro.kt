package io.github.zentafen.vartovyisvitla.ui

import android.content.Context

import io.github.zentafen.vartovyisvitla.Journal

/** Whether the first-launch intro is shown. */
internal object Intro {
    /**
     * Whether the first-launch intro should be shown.
     *
     * Shown on a fresh install only, never on an update. The update is told apart
     * by install time against update time: equal on first install. On an update the
     * intro is marked as seen.
     */
    fun due(context: Context): Boolean = try {
        // Same "ui" file and "intro_seen" key as [seen]; renaming one alone would show the intro
        // again.
        val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        val decided = prefs.getBoolean("intro_seen", false)
        if (decided) {
            false
        } else {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Equal times mean no update since install; any update makes them differ.
            val firstInstall = info.firstInstallTime == info.lastUpdateTime
            if (!firstInstall) {
                // Marked seen so later launches stop at the flag and skip the package check.
                seen(context)
                Journal.info("Intro", "an update, not an install: no intro")
            }
            firstInstall
        }
    } catch (e: Exception) {
        Journal.error("Intro", "whether the intro is due cannot be told", e)
        // Any failure counts as not due.
        false
    }

    /** Shown means not to be shown again. */
    fun seen(context: Context) {
        try {
            // apply writes in the background, so a failed write is not reported here.
            context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putBoolean("intro_seen", true).apply()
        } catch (e: Exception) {
            Journal.error("Intro", "the intro cannot be marked as seen", e)
        }
    }
}
