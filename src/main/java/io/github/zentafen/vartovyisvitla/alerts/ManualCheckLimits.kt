package io.github.zentafen.vartovyisvitla.alerts

/** Ліміти ручних перевірок. */
const val MANUAL_PER_HOUR = 20
/**
 * Seconds; refusal multiplies by 1000 to compare with millisecond timestamps.
 */
const val MANUAL_GAP_SECONDS = 60L
