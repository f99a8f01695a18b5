package io.github.zentafen.vartovyisvitla.core

import java.time.LocalDateTime

/** A maximal time span with a constant state: off (no power) or on. */
data class Run(val start: LocalDateTime, val end: LocalDateTime, val isOff: Boolean)
