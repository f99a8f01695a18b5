package io.github.zentafen.vartovyisvitla.data

/** A street found by the address search: the site's [id] for it and its [name]. */
data class AddressStreet(val id: String, val name: String)
