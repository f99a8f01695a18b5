package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow

import io.github.zentafen.vartovyisvitla.core.Interval
import io.github.zentafen.vartovyisvitla.core.Mismatch

/**
 * Everything the dial needs to be painted: the outages, the possible ones,
 * the stretches, the current minute, the picked and chosen interval, and the
 * colours and styles to draw them with.
 */
class DialPaint(
  val outages: List<Interval>,
  val possible: List<Interval>,
  val stretches: List<Pair<Interval, Boolean>>,
  val minuteNow: Int?,
  val frozen: Boolean,
  val picked: Int,
  val chosen: Interval?,
  val ground: Color,
  val disc: Color?,
  val button: Boolean,
  val press: Float,
  val blank: String?,
  val half: Int?,
  val against: List<Mismatch>,
  val strokePart: Float,
  val lived: DialLived,
  val hourShadow: Shadow?,
  val hourMajor: Color,
  val hourMinor: Color,
  // Colour of the frozen disc.
  val frozenColour: Color = Palette.blue,
)
