package io.github.zentafen.vartovyisvitla.ui

// Default content type for list items: none.
object ItemContentTypeFunction : (Any?) -> Nothing? {
    /**
     * Every item, including null, maps to null, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
