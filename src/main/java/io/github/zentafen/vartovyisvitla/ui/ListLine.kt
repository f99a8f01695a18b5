package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.core.Interval
import io.github.zentafen.vartovyisvitla.core.Mismatch

/** One row of the list: its [index], an interval, and the mismatch against it, if any. */
internal data class ListLine(val index: Int, val interval: Interval, val against: Mismatch?)
