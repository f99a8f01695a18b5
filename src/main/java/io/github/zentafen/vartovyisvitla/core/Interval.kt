package io.github.zentafen.vartovyisvitla.core

/**
 * Проміжок часу в хвилинах.
 */
data class Interval(val startMin: Int, val endMin: Int) {
    /**
     * Not clamped, so endMin below startMin gives a negative result; Interval(60, 150) gives 90.
     */
    val minutes get() = endMin - startMin
}
