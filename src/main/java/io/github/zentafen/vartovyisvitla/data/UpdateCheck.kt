package io.github.zentafen.vartovyisvitla.data

/** Outcome of a version check. */
interface UpdateCheck {
    /**
     * The interface is not sealed, so a `when` over these needs an else branch.
     */
    data class Newer(val release: Release) : UpdateCheck
    data object UpToDate : UpdateCheck
    data class Failed(val why: String) : UpdateCheck
}
