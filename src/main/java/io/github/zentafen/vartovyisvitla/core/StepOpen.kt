/*
 * Declares a plain enum with three constants, one of them NONE, and no fields or methods.
 */
package io.github.zentafen.vartovyisvitla.core

enum class StepOpen { ANDROID_BATTERY, MAKER, NONE }
