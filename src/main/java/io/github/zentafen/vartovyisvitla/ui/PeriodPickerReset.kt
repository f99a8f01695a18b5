package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class PeriodPickerReset(
    private val monday: LocalDate,
    private val sunday: LocalDate,
    private val markedFrom: MutableState<String>,
    private val markedTo: MutableState<String>,
    private val year: MutableIntState,
    private val month: MutableIntState,
    private val anchor: MutableState<String>,
    private val cut: MutableState<Boolean>,
    private val step: MutableState<PickStep>,
) : () -> Unit {

    override fun invoke() = applyReset()

    /**
     * Restores the monday–sunday selection and returns to the day step.
     */
    private fun applyReset() {
        markedFrom.value = monday.toString()
        markedTo.value = sunday.toString()
        // Monday plus three is Thursday, so a week crossing months shows the month holding most of
        // its days.
        monday.plusDays(3).also { m ->
            year.intValue = m.year
            month.intValue = m.monthValue
        }
        anchor.value = ""
        cut.value = false
        step.value = PickStep.DAYS
    }
}
