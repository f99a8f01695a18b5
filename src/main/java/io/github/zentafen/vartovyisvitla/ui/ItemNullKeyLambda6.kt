package io.github.zentafen.vartovyisvitla.ui

/**
 * Ignores its argument and returns null for every item, so all items get the same null value.
 */
object ItemNullKeyLambda6 : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
