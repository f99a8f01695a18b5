package io.github.zentafen.vartovyisvitla.ui

private class PeriodPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
