package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color

/** A stretch on the face: where to where, and how it is drawn there. */
private class DialPart(
  val from: Int,
  val to: Int,
  val look: Triple<Color, Float, Boolean>,
)
