package io.github.zentafen.vartovyisvitla.core

import java.time.LocalDate

/** Підсумок за день [day]; [minutes] може бути `null`. */
public data class DaySum(
    val day: LocalDate,
    val minutes: Int?,
)
