package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.temporal.IsoFields
import kotlin.ranges.ClosedRange

/**
 * One item of the period picker's week grid: renders the week starting at position [index] of
 * [items] as a selectable choice.
 */
internal class PeriodPickerItem(
    private val items: List<LocalDate>,
    private val marked: ClosedRange<LocalDate>,
    private val oldest: LocalDate,
    private val today: LocalDate,
    private val recorded: Set<LocalDate>,
    private val markedFrom: MutableState<LocalDate?>,
    private val markedTo: MutableState<LocalDate?>,
    private val year: MutableIntState,
    private val month: MutableIntState,
    private val anchor: MutableState<LocalDate?>,
    private val cut: MutableState<LocalDate?>,
    private val step: MutableState<LocalDate?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val start = items[index]
        // Both ends are inclusive, seven days in all: a start on the 3rd ends on the 9th.
        val end = start.plusDays(6)
        // This is the ISO week-based number, so a week starting in late December can read 1.
        val weekNum = start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        val label = start.format(DAY_STAMP) + "\u2013" + end.format(DAY_STAMP)
        // Both bounds must match exactly, so a marked range spanning two weeks marks neither.
        val isMarked = marked.start == start && marked.endInclusive == end
        // A week is selectable when it overlaps the measured range oldest..today.
        val measured = end >= oldest && start <= today
        // Every recorded date is scanned once per item.
        val hasData = recorded.any { it in start..end }
        val isToday = today in start..end
        // Keyed on the state holders rather than their values, so a change of a held value keeps
        // the same action.
        val select = remember(markedFrom, start, markedTo, end, year, month, anchor, cut, step) {
            PeriodPickerAction(
                start,
                end,
                markedFrom,
                markedTo,
                year,
                month,
                anchor,
                cut,
                step,
            )
        }
        PeriodPickerChoice(
            weekNum.toString(),
            isMarked,
            measured,
            Modifier.fillMaxWidth(),
            label,
            hasData,
            isToday,
            select,
        )
    }
}
