/*
 * Holds a contact way as a kind, a display label and an address.
 */
package io.github.zentafen.vartovyisvitla.core

data class Way(val kind: WayKind, val label: String, val address: String)
