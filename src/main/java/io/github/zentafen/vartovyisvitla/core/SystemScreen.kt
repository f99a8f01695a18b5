package io.github.zentafen.vartovyisvitla.core

/**
 * Екран налаштувань = (пакет, активіті).
 */
data class SystemScreen(val pkg: String, val cls: String)
