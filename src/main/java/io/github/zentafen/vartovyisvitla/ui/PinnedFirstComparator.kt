package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.data.Location

class PinnedFirstComparator<T> : Comparator<Location?> {
    /**
     * Arguments are swapped, so greater pinned values sort first. Ties return 0, and a null
     * location throws.
     */
    override fun compare(a: Location?, b: Location?): Int = compareValues(b!!.pinned, a!!.pinned)
}
