/*
 * Shows the journal lines on a screen that refreshes itself, and offers a dialog for sending the
 * log. LogScreen reads a snapshot from Journal.lines(), polls it in a coroutine and keeps the list
 * scrolled to the newest line. It colours each line by its level token. SendLogDialog owns a
 * saveable "all" flag and reports it through onSend; LogScreen closes the dialog and passes the
 * flag on to onShare.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.github.zentafen.vartovyisvitla.Journal
import kotlinx.coroutines.delay

/** Живий журнал з авто-оновленням. */
@Composable
fun LogScreen(onBack: () -> Unit, onShare: (all: Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The initial snapshot renders at once, without waiting for the first poll.
    var lines by remember { mutableStateOf(Journal.lines()) }
    // A change is detected only by the list size and the last line. The loop is cancelled when
    // LogScreen leaves composition.
    LaunchedEffect(Unit) { // раз на 2 с; оновлює, лише коли лог змінився
        while (true) {
            delay(2000)
            val l = Journal.lines()
            if (l.size != lines.size || l.lastOrNull() != lines.lastOrNull()) lines = l
        }
    }
    // Saveable, so an open send dialog survives configuration changes.
    var showSend by rememberSaveable { mutableStateOf(false) }
    // Both callbacks hide the dialog first. onSend then forwards the chosen flag to onShare.
    if (showSend) SendLogDialog(onSend = { showSend = false; onShare(it) }, onClose = { showSend = false })
    val listState = rememberLazyListState()
    // Keyed on the size, so it runs only when the count changes. For example, growing from 10 to
    // 12 lines scrolls to index 11. A replacement list of the same size does not scroll.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex) }
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 2.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text("Лог", Modifier.weight(1f), fontSize = 20.sp)
            Text("рядків: ${lines.size}", color = Palette.muted, fontSize = 12.sp)
            IconButton({ showSend = true }) { Icon(Icons.Filled.Share, "Надіслати лог", tint = Palette.gold) }
        }
        if (lines.isEmpty()) {
            Text("Лог порожній.", Modifier.padding(18.dp), color = Palette.muted)
        } else LazyColumn(
            Modifier.fillMaxSize().horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp), state = listState,
        ) {
            items(lines) { l ->
                // третє слово рядка — рівень запису
                val level = l.split(' ', limit = 4).getOrNull(2)
                // For "a b W rest of text" the split gives four parts and index 2 is "W", so the
                // line is gold. A line with fewer than three space-separated words yields null and
                // falls to the translucent red.
                val color = when (level) {
                    "E" -> Palette.red
                    "W" -> Palette.gold
                    "D" -> Palette.muted
                    "I" -> Palette.text
                    else -> Palette.red.copy(alpha = 0.75f)
                }
                // A single line without wrapping, combined with the column's horizontalScroll,
                // lets long entries extend sideways instead of breaking.
                Text(l, color = color, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    lineHeight = 15.sp, maxLines = 1, softWrap = false)
            }
        }
    }
}

/** Надсилання логу: за останню добу або весь. */
@Composable
fun SendLogDialog(onSend: (all: Boolean) -> Unit, onClose: () -> Unit) {
    // Starts unchecked, which selects the shorter log, and is kept across recreation.
    var all by rememberSaveable { mutableStateOf(false) }
    Dialog(onDismissRequest = onClose) {
        Column(Modifier.clip(RoundedCornerShape(18.dp)).background(Palette.card)
            .border(1.dp, Palette.outline, RoundedCornerShape(18.dp)).padding(14.dp)) {
            Text("Надіслати лог", fontSize = 16.sp)
            Text("Піде файлом .txt: усі рівні, від debug, за останню добу.",
                Modifier.padding(top = 4.dp), color = Palette.muted, fontSize = 12.sp)
            // The whole row toggles the flag, so tapping the label acts like tapping the checkbox.
            Row(Modifier.fillMaxWidth().padding(top = 4.dp)
                .clip(RoundedCornerShape(8.dp)).clickable { all = !all },
                verticalAlignment = Alignment.CenterVertically) {
                Checkbox(all, { all = it },
                    colors = CheckboxDefaults.colors(checkedColor = Palette.gold, checkmarkColor = Palette.ink))
                Text("Весь лог", fontSize = 15.sp)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top) {
                TextButton(onClose) { Text("Скасувати", color = Palette.muted) }
                // Sends the current flag but does not close itself. Closing is left to the
                // caller's onSend, as LogScreen does.
                TextButton({ onSend(all) }) { Text("Надіслати", color = Palette.gold) }
            }
        }
    }
}
