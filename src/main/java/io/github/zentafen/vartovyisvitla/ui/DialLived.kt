package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color

/**
 * How the lived-through part of the dial is drawn: an optional hatch
 * ([hatch], with its colour, step and pattern) and an optional clearing
 * to [clearLevel] ([clear]).
 */
data class DialLived(
  val hatch: Boolean = false,
  val hatchColour: Color = Color.Transparent,
  val hatchStep: Float = 5f,
  val hatchPattern: HatchPattern = HatchPattern.LINES,
  val clear: Boolean = false,
  val clearLevel: Float = 0f,
)
