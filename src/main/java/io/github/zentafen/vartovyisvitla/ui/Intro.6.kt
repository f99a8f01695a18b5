package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the small card's panel: icon with queue word, title, status, detail and hour bars.
@Composable
private fun ColumnScope.smallCardContent(title: String, on: Boolean, detail: String, bars: List<*>, icon: String, word: String) {
                    Row(verticalAlignment = Alignment.CenterVertically) { IconBox(icon, 28.dp); QueueWord(word) }
                    Text(title, modifier = Modifier.padding(top = 4.dp), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    StatusPill(on, Modifier.padding(top = 6.dp))
                    Text(detail, modifier = Modifier.padding(top = 8.dp), fontSize = 15.sp)
                    Spacer(Modifier.height(6.dp))
                    HourBars(bars, minutes = 605, barHeight = 20.dp, compact = false)
}

/**
 * One timeline row showing time, a dot (leaf when on, red when off), the words and the length,
 * plus an optional off-schedule note beneath.
 */
@Composable
private fun EventLine(time: String, on: Boolean, words: String, length: String, offSchedule: Boolean = false) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed width keeps the dots and words lined up across stacked event lines, whatever
            // the time text's length.
            Text(time, modifier = Modifier.width(46.dp), color = Palette.muted, fontSize = 13.sp)
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (on) Palette.leaf else Palette.red))
            // The leading spaces give the only gap between dot and words.
            Text("  " + words, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(length, color = Palette.muted, fontSize = 12.sp)
        }
        if (offSchedule) {
            // Written in full because the offSchedule parameter shadows the top-level colour of
            // the same name. The 62.dp start padding puts the note roughly under the event words:
            // 46 for the time column, 8 for the dot, and about the width of the two leading
            // spaces.
            Text("поза графіком", modifier = Modifier.padding(start = 62.dp), color = io.github.zentafen.vartovyisvitla.ui.offSchedule, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
