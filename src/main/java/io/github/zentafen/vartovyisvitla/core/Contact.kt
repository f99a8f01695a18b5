package io.github.zentafen.vartovyisvitla.core

/** One entry on a contact list. */
data class Contact(
    val name: String,
    val ways: List<Way>,
    val note: String = "",
)
