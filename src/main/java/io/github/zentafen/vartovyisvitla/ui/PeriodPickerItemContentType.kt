package io.github.zentafen.vartovyisvitla.ui

private class PeriodPickerItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    /**
     * Content type comes from the item itself; out-of-range indices throw.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
