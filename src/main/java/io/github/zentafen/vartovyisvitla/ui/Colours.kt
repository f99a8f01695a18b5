package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color

/** The live palette: the colours of one appearance plus three amounts,
 *  [wash], [pill] and [frame]. */
class Colours(
  val night: Color,
  val card: Color,
  val cardRaised: Color,
  val outline: Color,
  val cardOn: Color,
  val outlineOn: Color,
  val emerald: Color,
  val leaf: Color,
  val gold: Color,
  val red: Color,
  val cardOff: Color,
  val grey: Color,
  val redPassed: Color,
  val blue: Color,
  val cardEmergency: Color,
  val text: Color,
  val muted: Color,
  val faint: Color,
  val iconBox: Color,
  val burnt: Color,
  val powerPassed: Color,
  // How strongly the status slab of the live card is coloured.
  val wash: Float,
  // How much the cards are filled with the solid colour instead of using it
  // as an outline.
  val pill: Float,
  // How strongly the cards' border shows.
  val frame: Float,
)
