package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zentafen.vartovyisvitla.core.groupNumber

/**
 * Draws a queue picker card. Tapping a queue only calls onSelect, and closing is left to the
 * caller through onClose.
 */
@Composable
private fun queueDialog(
    queues: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Palette.card)
            .border(1.dp, Palette.outline, RoundedCornerShape(18.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Обери чергу", fontSize = 18.sp)
        // With no queues the hint replaces the grid, and the FlowRow below stays empty.
        if (queues.isEmpty()) {
            Text(
                "Черги цього регіону ще не завантажено",
                color = Palette.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // Height is capped at 420dp and the rest scrolls, so a long list of queues cannot push the
        // close button off screen.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .padding(top = 12.dp)
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            queues.forEach { queue ->
                val active = queue == selected
                // The fixed 58dp width keeps the cells in even columns. Padding comes after
                // clickable, so the whole padded cell responds to taps.
                Text(
                    groupNumber(queue),
                    color = if (active) Palette.ink else Palette.text,
                    textAlign = TextAlign.Center,
                    fontSize = 16.sp,
                    style = LocalTextStyle.current.copy(shadow = null),
                    modifier = Modifier
                        .width(58.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (active) Palette.gold else Palette.cardRaised
                        )
                        .clickable { onSelect(queue) }
                        .padding(vertical = 9.dp),
                )
            }
        }
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) {
            Text("Закрити")
        }
    }
}

@Composable
fun RenameDialog(
    name: String,
    onRename: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The draft keeps the first name across recomposition and configuration changes. A later
    // change to name does not reset it.
    var value by rememberSaveable { mutableStateOf(name) }
    // Save trims the draft and is disabled while it is blank, so onRename never gets an empty
    // name. The counter includes spaces that trimming will drop.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Перейменувати") },
        text = {
            OutlinedTextField(
                value = value,
                // Names are capped at 16 characters
                onValueChange = { value = it.take(16) },
                singleLine = true,
                supportingText = { Text("${value.length} / 16") },
            )
        },
        confirmButton = {
            TextButton(onClick = { onRename(value.trim()) }, enabled = value.isNotBlank()) {
                Text("Зберегти")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text("Скасувати")
            }
        },
        containerColor = Palette.card,
    )
}
