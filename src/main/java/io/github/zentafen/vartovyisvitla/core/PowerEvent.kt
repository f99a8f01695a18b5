/*
 * Records one power switch: its local time and whether power went off.
 */
package io.github.zentafen.vartovyisvitla.core

import java.time.LocalDateTime

data class PowerEvent(val at: LocalDateTime, val isOff: Boolean)
