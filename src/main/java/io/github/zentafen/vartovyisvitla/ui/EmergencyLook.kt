package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color

/**
 * The naming and colours of one emergency kind: [aged] picks the gold
 * variant, otherwise the blue one.
 */
class EmergencyLook(val aged: Boolean) {
  /** The emergency's colour. */
  val colour: Color get() = if (aged) Palette.gold else Palette.blue

  /** The card colour. */
  val card: Color get() = if (aged) Palette.card else Palette.cardEmergency

  /** The short word in capitals. */
  val word: String get() = if (aged) "АВАРІЙНІ" else "ЕКСТРЕНІ"

  /** The full name in capitals. */
  val caps: String get() = if (aged) "АВАРІЙНІ ВІДКЛЮЧЕННЯ" else "ЕКСТРЕНІ ВІДКЛЮЧЕННЯ"

  /** The word for running text. */
  val short: String get() = if (aged) "Аварійні" else "Екстрені"
}
