package io.github.zentafen.vartovyisvitla.core

/** Where an hour lies relative to the current time. */
enum class Phase { PASSED, NOW, AHEAD }
