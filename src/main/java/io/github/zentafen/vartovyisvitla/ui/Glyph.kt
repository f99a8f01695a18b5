package io.github.zentafen.vartovyisvitla.ui

/** The icons the screen draws. */
private enum class Glyph { GRID, ROWS, HYBRID, GEAR }
