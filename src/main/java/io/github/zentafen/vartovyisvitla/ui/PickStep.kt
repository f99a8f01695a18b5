package io.github.zentafen.vartovyisvitla.ui

/** What the picker is currently choosing. */
private enum class PickStep { YEAR, MONTH, WEEK, DAYS }
