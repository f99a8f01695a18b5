package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color

/**
 * The dial's words: the line [above], the [main] line, the line [below],
 * the [colour] of the main line, and the [total].
 */
data class DialWords(
  val above: String,
  val main: String,
  val below: String,
  val colour: Color,
  val total: String,
)
