/*
 * Holds five string selections as Compose snapshot state, so reassigning any of them recomposes
 * its readers; constructor arguments only seed the initial values.
 */
package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Вибір показу; кожне поле — стан Compose. */
class SummaryChoice(
    mode: String = "",
    from: String = "",
    to: String = "",
    day: String = "",
    side: String = "",
) {
    var mode by mutableStateOf(mode)
    var from by mutableStateOf(from)
    var to by mutableStateOf(to)
    var day by mutableStateOf(day)
    var side by mutableStateOf(side)
}
