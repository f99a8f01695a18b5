package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Adapts handleDateRange to a two-date callback, binding date, state and the three choices.
 */
private class DateRangeAction(
    private val date: LocalDate,
    private val state: MutableState<DayDetails?>,
    private val choiceA: SummaryChoice,
    private val choiceB: SummaryChoice,
    private val choiceC: SummaryChoice,
) : (LocalDate, LocalDate) -> Unit {

    override fun invoke(a: LocalDate, b: LocalDate) =
        handleDateRange(date, state, choiceA, choiceB, choiceC, a, b)
}
