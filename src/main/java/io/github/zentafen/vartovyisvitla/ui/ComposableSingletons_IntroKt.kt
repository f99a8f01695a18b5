@file:Suppress("FunctionName")

package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each composable lambda is stored once in this object, so every read returns the same instance
 * instead of a fresh lambda on each recomposition.
 */
object `ComposableSingletons$IntroKt` {
  // Home panel demo: header row, two stretch lines and the hour bars
  internal val `lambda$510309176`: @Composable ColumnScope.() -> Unit = { Row(verticalAlignment = Alignment.CenterVertically) { IconBox(emoji = "\uD83C\uDFE0", w = 34.dp); Text(text = "  \u0414\u0456\u043C", fontSize = 18.sp, fontWeight = FontWeight.Medium); QueueWord(text = "3.2"); Spacer(modifier = Modifier.weight(weight = 1.0f)); DemoStar() }; StretchLine(time = "07:30 \u2013 13:30", word = "\u0421\u0432\u0456\u0442\u043B\u043E \u0454", sub = "\u0449\u0435 3 \u0433\u043E\u0434 25 \u0445\u0432", light = true); StretchLine(time = "13:30 \u2013 21:00", word = "\u0421\u0432\u0456\u0442\u043B\u0430 \u043D\u0435\u043C\u0430\u0454", sub = "7 \u0433\u043E\u0434 30 \u0445\u0432", light = false); Spacer(modifier = Modifier.height(height = 10.dp)); HourBars(slots = HOME_TODAY, width = 605, height = 34.dp, interactive = false)
  }

  /**
   * Event log is listed newest first (19:41, 15:36, 11:45, 11:18), alternating light and no-light
   * entries; only the oldest is drawn faint.
   */
  internal val `lambda$-1000432839`: @Composable ColumnScope.() -> Unit = { Text(text = "\u041D\u0435\u0434\u0456\u043B\u044F, 01.11", modifier = Modifier.padding(bottom = 4.dp), color = Palette.gold, fontSize = 14.sp, fontWeight = FontWeight.Medium); EventLine(time = "19:41", light = true, word = "\u0421\u0432\u0456\u0442\u043B\u043E \u0454", sub = "\u043D\u0435 \u0431\u0443\u043B\u043E 4 \u0433\u043E\u0434 5 \u0445\u0432"); EventLine(time = "15:36", light = false, word = "\u0421\u0432\u0456\u0442\u043B\u0430 \u043D\u0435\u043C\u0430", sub = "\u0431\u0443\u043B\u043E 3 \u0433\u043E\u0434 51 \u0445\u0432"); EventLine(time = "11:45", light = true, word = "\u0421\u0432\u0456\u0442\u043B\u043E \u0454", sub = "\u043D\u0435 \u0431\u0443\u043B\u043E 26 \u0445\u0432"); EventLine(time = "11:18", light = false, word = "\u0421\u0432\u0456\u0442\u043B\u0430 \u043D\u0435\u043C\u0430", sub = "\u0431\u0443\u043B\u043E 2 \u0433\u043E\u0434 16 \u0445\u0432", faint = true)
  }

  /**
   * The picture slots wrap parameterless composables so they can be passed as content without
   * allocating a lambda per call.
   */
  internal val `lambda$-344261939`: @Composable () -> Unit = { DialPicture() }
  internal val `lambda$-1018328724`: @Composable () -> Unit = { LocationsPicture() }
  internal val `lambda$-1692395509`: @Composable () -> Unit = { EventsPicture() }
  internal val `lambda$1928505002`: @Composable () -> Unit = { SummaryPicture() }
  internal val `lambda$1254438217`: @Composable () -> Unit = { WidgetsPicture() }
  /**
   * Step 1 item is a plain emerald status text, not an action.
   */
  internal val `lambda$1770785615`: @Composable () -> Unit = { Text(text = "\u2713 \u0443\u0432\u0456\u043C\u043A\u043D\u0435\u043D\u043E", color =
      Palette.emerald, fontSize = 13.sp) }
  /**
   * Step 2 item uses gold for the tint, and the same gold is passed to onTinted for the text
   * colour, so both change together.
   */
  internal val `lambda$-891842234`: @Composable () -> Unit = { Text(text = "\u0412\u0456\u0434\u043A\u0440\u0438\u0442\u0438", modifier =
      Modifier.tinted(color = Palette.gold, shape = RoundedCornerShape(12.dp)).padding(horizontal =
          12.dp, vertical = 5.dp), color = onTinted(accent = Palette.gold), fontSize = 13.sp) }
  /**
   * Step 3 item has a null contentDescription, which makes accessibility services skip the icon;
   * the step's text carries the meaning. The setup panel reads these three items only when it
   * runs, after the object has initialised them.
   */
  internal val `lambda$115080455`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(
      20.dp), tint = Palette.muted) }
  // Setup steps panel: three steps separated by thin outline dividers
  internal val `lambda$755875360`: @Composable ColumnScope.() -> Unit = { StepLine(num = 1, text = "\u0411\u0435\u0437 \u043E\u0431\u043C\u0435\u0436\u0435\u043D\u044C \u0431\u0430\u0442\u0430\u0440\u0435\u0457", item = `ComposableSingletons$IntroKt`.`lambda$1770785615`); Box(modifier = Modifier.fillMaxWidth().height(height = 1.dp).background(color = Palette.outline)); StepLine(num = 2, text = "\u0410\u0432\u0442\u043E\u0437\u0430\u043F\u0443\u0441\u043A \u0443 \u0444\u043E\u043D\u0456", item = `ComposableSingletons$IntroKt`.`lambda$-891842234`); Box(modifier = Modifier.fillMaxWidth().height(height = 1.dp).background(color = Palette.outline)); StepLine(num = 3, text = "\u0417\u0430\u043A\u0440\u0456\u043F\u0438 \u0432 \u00AB\u041D\u0435\u0449\u043E\u0434\u0430\u0432\u043D\u0456\u0445\u00BB", item = `ComposableSingletons$IntroKt`.`lambda$115080455`)
  }
}
