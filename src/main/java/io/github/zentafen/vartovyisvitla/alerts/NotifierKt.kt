package io.github.zentafen.vartovyisvitla.alerts

/**
 * Same text as the tag Notifier passes to Journal calls.
 */
private const val TAG = "Notifier"
