/*
 * Orders list lines by their interval's start minute, earliest first.
 */
package io.github.zentafen.vartovyisvitla.ui

internal class ByStartMinComparator : Comparator<ListLine> {
    override fun compare(a: ListLine, b: ListLine) = a.interval.startMin.compareTo(b.interval.startMin)
}
