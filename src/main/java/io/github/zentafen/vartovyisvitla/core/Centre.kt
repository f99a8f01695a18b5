package io.github.zentafen.vartovyisvitla.core

/** A centre with its name [forms], the [town] it is in and its [raion]. */
internal class Centre(val forms: List<String>, val town: String, val raion: String)
