package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.zentafen.vartovyisvitla.Journal

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The outage hours of the demo's "today" dial. */
val HOME_TODAY = demoHours(span(3, 30, 7, 30), span(13, 30, 21, 0))
/**
 * Tomorrow's demo hours; today's dial also shows them as its queue strip.
 */
private val HOME_TOMORROW = demoHours(span(6, 0, 10, 0), span(17, 0, 21, 0))


/** A single demo dial with a today/tomorrow switch above it. */
@Composable
private fun DialPicture() {
  // Remembered so the date stays fixed across recompositions rather than being re-read each time.
  val today = remember { LocalDate.now() }
  // Default to today.
  var showTomorrow by remember { mutableStateOf(false) }
  // -1 means no queued index; any day switch resets it to this.
  var queuedIdx by remember { mutableIntStateOf(-1) }
  Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
    // Switching day clears the queued index, so a pick made on one day's dial never carries over
    // to the other.
    DaySwitch(today, showTomorrow, animate = true) { onTomorrow ->
      showTomorrow = onTomorrow; queuedIdx = -1
    }
    // Square box at 92% of the width, so the dial keeps a 1:1 shape.
    Box(Modifier.padding(top = 8.dp).fillMaxWidth(0.92f).aspectRatio(1f), contentAlignment = Alignment.TopStart) {
      DayDial(
        hours = if (showTomorrow) HOME_TOMORROW else HOME_TODAY,
        peekIdx = if (showTomorrow) null else 605,
        false,
        queuedIdx = queuedIdx,
        onQueue = { queuedIdx = it },
        queueStrip = if (showTomorrow) null else HOME_TOMORROW,
        background = Palette.night,
        card = Palette.card,
        onOpen = {},
        clubIdx = if (showTomorrow) 2 else 0,
        demo = true,
      )
    }
  }
}

/** A small gold star icon. */
@Composable
private fun DemoStar() {
  Icon(Icons.Filled.Star, contentDescription = null, Modifier.size(20.dp), tint = Palette.gold)
}

@Composable
private fun QueueWord(queue: String) {
  Text(queue, Modifier.padding(start = 8.dp), color = Palette.muted, fontSize = 13.sp)
}


/**
 * Back goes to the previous page of the intro pager; on the first page it closes the intro.
 */
private fun introScreenBack(
  pagerState: PagerState,
  scope: CoroutineScope,
  onFinish: () -> Unit,
) {
  // Steps back only from page 1 onward, so the target page is never negative.
  if (pagerState.currentPage > 0) {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
  } else {
    Journal.info("Intro", "closed by back on the first page")
    onFinish()
  }
}

/** The next/done button: finishes on the last page, otherwise steps the pager forward. */
private fun introScreenDone(
  isLastPage: Boolean,
  onFinish: () -> Unit,
  scope: CoroutineScope,
  pagerState: PagerState,
) {
  if (isLastPage) {
    Journal.info("Intro", "done")
    onFinish()
  } else {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
  }
}
