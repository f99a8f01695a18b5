package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.ui.graphics.Color
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import java.time.LocalDate
import java.time.LocalDateTime

/** Одне джерело зведення: підписи, колір, інтервали й події. */
class SummarySource(
    val key: String,
    val label: String,
    val caption: String,
    val colour: Color,
    val spans: List<Pair<LocalDateTime, LocalDateTime>>,
    val since: LocalDate?,
    val events: List<FeedEvent>,
    val aged: List<Pair<LocalDateTime, LocalDateTime>> = emptyList(),
)
