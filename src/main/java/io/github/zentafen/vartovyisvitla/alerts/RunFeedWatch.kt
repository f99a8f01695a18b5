package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.App

/** Reads all feed sources. */
internal suspend fun runFeedWatch(app: App) {
    // Every source is read by FeedWatch.readAll; this only forwards the app.
    FeedWatch.readAll(app)
}
