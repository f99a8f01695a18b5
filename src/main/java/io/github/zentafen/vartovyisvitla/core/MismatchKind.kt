package io.github.zentafen.vartovyisvitla.core

/** Яка сторона не збігається з графіком. */
enum class MismatchKind {
    /** Світла немає, хоча за графіком мало бути. */
    OFF_EXTRA,

    /** Світло є, хоча за графіком відключення. */
    ON_EXTRA,
}
