package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.core.Post

/** Orders posts by id, lowest first. */
internal val postsById: Comparator<Post> = compareBy { it.id }
