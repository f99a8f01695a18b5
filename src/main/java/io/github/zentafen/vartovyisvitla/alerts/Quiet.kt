package io.github.zentafen.vartovyisvitla.alerts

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
