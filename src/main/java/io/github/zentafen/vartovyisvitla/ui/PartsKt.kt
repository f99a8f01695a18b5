package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.core.MismatchKind

private const val BAR_HALF: Float = 0.6F

private const val BAR_NOW_LIFT: Float = 0.18F

private const val BAR_OUTAGE: Float = 0.82F

private const val BAR_POWER: Float = 0.32F

private const val BAR_UNKNOWN: Float = 0.5F

public const val EMERGENCY_CAPS: String = "ЕКСТРЕНІ ВІДКЛЮЧЕННЯ"

public const val EMERGENCY_HINT: String = "Графік зараз не діє"

private const val PICKED_AGAINST: Int = 1000

private const val PICKED_NOW: Int = -2

public const val STALE_MINUTES: Int = 60

// Consumes whatever scroll and fling is left over, so it never reaches outer scrollables.
private val KeepScroll = object : NestedScrollConnection {
  override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
      available

  override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = available
}

/**
 * Used only where no EmergencyLook is provided; this fallback keeps the label hidden.
 */
private val LocalEmergencyLook: ProvidableCompositionLocal<EmergencyLook> =
    compositionLocalOf {
      object : EmergencyLook {
        public override val colour: Long = 0L

        public override val showLabel: Boolean = false
      }
    }

@Composable
public fun Panel(
  modifier: Modifier = Modifier,
  outline: Color = Palette.outline,
  fill: Color = Palette.card,
  content: @Composable ColumnScope.() -> Unit,
) {
  // Clip and border share one shape so the outline follows the clipped corners.
  val corner = 18.dp
  Column(modifier.fillMaxWidth().clip(RoundedCornerShape(corner)).background(fill)
      .border(1.dp, outline, RoundedCornerShape(corner))
      .padding(horizontal = 14.dp, vertical = 12.dp), content = content)
}

@Composable
public fun StatusPill(
  isOff: Boolean,
  modifier: Modifier = Modifier,
  against: Mismatch? = null,
) {
  val offExtra: Boolean = against?.kind == MismatchKind.OFF_EXTRA
  // Order matters: OFF_EXTRA is tested before the generic mismatch case, and any mismatch
  // overrides the isOff colour.
  val colour: Color = when {
      offExtra -> offSchedule
      against != null -> againstOutage
      isOff -> Palette.red
      else -> Palette.leaf
  }
  Row(modifier.clip(RoundedCornerShape(10.dp)).background(colour.copy(alpha =
      Palette.pill)).padding(horizontal = 8.dp, vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically) {
    // && binds tighter than ||, so the crossed-out bolt shows for an off-schedule outage, or for a
    // plain outage with no mismatch; any other mismatch shows the plain bolt even when isOff is
    // true.
    if (offExtra || against == null && isOff) {
      BoltOff(colour, modifier = Modifier.size(13.dp))
    } else {
      Text("⚡", fontSize = 12.sp)
    }
    // The leading space keeps the label apart from the icon drawn just before it.
    val text: String = when {
        offExtra -> " Поза графіком"
        against != null -> " Попри графік"
        isOff -> " Світла немає"
        else -> " Світло є"
    }
    Text(text, color = colour, fontSize = 12.sp)
  }
}

/**
 * Light palette fills with a 35% tint; dark keeps the background transparent and relies on the
 * border alone.
 */
public fun Modifier.tinted(colour: Color, shape: RoundedCornerShape): Modifier =
    clip(shape)
        .background(if (Palette.isLight) colour.copy(alpha = 0.35F) else Color.Transparent)
        .border(1.dp, colour.copy(alpha = Palette.frame), shape)

/**
 * Pairs with tinted: on the light tinted fill, text uses ink; on dark, it takes the tint colour
 * itself.
 */
public fun onTinted(colour: Color): Color = if (Palette.isLight) Palette.ink else colour
