package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.core.FeedRules
import io.github.zentafen.vartovyisvitla.data.Lab

private fun tick(ctx: List<String>, onLab: (Lab) -> Unit, lab: Lab,
                 rules: FeedRules, v: String, checked: Boolean) {
    val all = ctx + CHK_TYPES
    val next = if (lab.pairing == ALL) {
        val set = if (checked) all.filterTo(mutableSetOf()) { it != v }
                  else (all - lab.negar - v).toMutableSet()
        // With ALL pairing, negar is stored as what lies in all but outside the kept set, so it
        // only holds values from ctx or CHK_TYPES, sorted.
        lab.copy(negar = (all - set).toSortedSet()).tidy(rules.neighborType)
    } else {
        // Unchecking rebuilds branches from all, skipping negar and v. Checking only drops v from
        // the current branches.
        val b = if (checked) lab.branches.filterTo(mutableSetOf()) { it != v }
                else (all - lab.negar - v).toMutableSet()
        lab.copy(branches = b.toSortedSet()).tidy(rules.neighborType)
    }
    onLab(next)
}
