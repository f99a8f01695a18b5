package io.github.zentafen.vartovyisvitla.core

/** A named section of the contact list. */
data class ContactGroup(val key: String, val label: String, val contacts: List<Contact>)
