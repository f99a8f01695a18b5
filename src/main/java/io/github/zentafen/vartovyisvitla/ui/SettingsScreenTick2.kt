package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.data.Lab

private fun tick(ctx: List<String>, onLab: (Lab) -> Unit, lab: Lab,
                 rules: FeedRules, v: String, checked: Boolean) {
    val all = ctx + CHK_TYPES
    val next = if (lab.pairing == ALL) {
        val set = if (checked) all.filterTo(mutableSetOf()) { it != v }
                  else (all - lab.negar - v).toMutableSet()
        // negar is all minus the kept set: unchecking v adds v to it, and every value outside all
        // is dropped.
        lab.copy(negar = (all - set).toSortedSet()).tidy(rules.neighborType)
    } else {
        // Unchecking discards the current branches and rebuilds them from all without negar and v.
        val b = if (checked) lab.branches.filterTo(mutableSetOf()) { it != v }
                else (all - lab.negar - v).toMutableSet()
        lab.copy(branches = b.toSortedSet()).tidy(rules.neighborType)
    }
    onLab(next)
}
