package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.core.Phase

/** One labelled stop: its [span], its [minutes] length and the [phase] it is in. */
internal data class Node(val span: String, val label: String, val minutes: Int, val phase: Phase, val isOff: Boolean)
