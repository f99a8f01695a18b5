package io.github.zentafen.vartovyisvitla.ui

/** What the picker is currently choosing. */
internal enum class PickStep { YEAR, MONTH, WEEK, DAYS }
