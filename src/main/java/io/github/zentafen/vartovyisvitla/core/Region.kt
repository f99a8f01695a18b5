/*
 * Pairs a region id with its display title and site address.
 */
package io.github.zentafen.vartovyisvitla.core

data class Region(val id: String, val title: String, val site: String)
