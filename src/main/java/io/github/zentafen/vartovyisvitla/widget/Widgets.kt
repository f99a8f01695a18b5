package io.github.zentafen.vartovyisvitla.widget

private const val TAG = "Widgets"

/**
 * 60_000 milliseconds is one minute.
 */
private const val REFRESH_TIMEOUT_MILLIS = 60_000L
