/*
 * Display state of one half-hour slot on the day scale, as daySegments sets it.
 */
package io.github.zentafen.vartovyisvitla.core

enum class Segment { ON, OFF_PASSED, OFF_NOW, OFF_AHEAD }
