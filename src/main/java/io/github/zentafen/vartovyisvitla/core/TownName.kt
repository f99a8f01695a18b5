package io.github.zentafen.vartovyisvitla.core

/**
 * Назва міста: назва, тип, район і стара назва (порожня, якщо немає).
 */
data class TownName(val name: String, val kind: String, val raion: String, val old: String = "")
