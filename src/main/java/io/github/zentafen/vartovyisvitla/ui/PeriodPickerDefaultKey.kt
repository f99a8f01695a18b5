package io.github.zentafen.vartovyisvitla.ui

/**
 * Key function that gives null for every item.
 */
private object PeriodPickerDefaultKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?) = null
}
