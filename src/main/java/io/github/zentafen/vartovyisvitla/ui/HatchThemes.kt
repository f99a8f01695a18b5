package io.github.zentafen.vartovyisvitla.ui

/**
 * HATCH_THEMES holds these strings as they stand, so editing one changes the listed theme.
 */
internal const val CHRISTMAS = "Різдво та Новий рік"

const val HALLOWEEN = "Хелловін"

// the themes offered for the hatch
internal val HATCH_THEMES = listOf(HALLOWEEN, CHRISTMAS)
