package io.github.zentafen.vartovyisvitla.core

import java.time.Instant

data class Post(
    val channel: String,
    val id: Long,
    val at: Instant,
    val text: String,
    /** Full link to the post; empty when unknown. */
    val url: String = "",
) {
    /**
     * An empty url falls back to a link built from channel and id.
     */
    val link: String get() = url.ifEmpty { "https://t.me/$channel/$id" }
}
