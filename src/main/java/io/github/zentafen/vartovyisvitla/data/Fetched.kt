/*
 * A fetch result is either unchanged, or fresh text with its etag and source.
 */
package io.github.zentafen.vartovyisvitla.data

sealed interface Fetched {
    data object NotModified : Fetched
    data class Fresh(val text: String, val etag: String, val via: String) : Fetched
}
