package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import java.time.LocalDateTime

/** One row of the events list. [dot] is the row's ● colour. */
internal class EventRow(
    val at: LocalDateTime,
    val order: Long = 0,
    val dot: Color,
    val title: String,
    val titleColour: Color? = null,
    val tail: String = "",
    val tailColour: Color? = null,
    val body: AnnotatedString = AnnotatedString(""),
    val bodyLines: Int = Int.MAX_VALUE,
    val side: String = "",
    val onClick: (() -> Unit)? = null,
    val branch: AnnotatedString = AnnotatedString(""),
    val branchTag: String = "",
)
