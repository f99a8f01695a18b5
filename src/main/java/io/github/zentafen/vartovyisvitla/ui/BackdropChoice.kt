package io.github.zentafen.vartovyisvitla.ui

/**
 * Варіанти фону, з підписом для показу користувачеві.
 */
enum class BackdropChoice(val label: String) {
    NONE(""),
    SKY(""),
    CITY(""),
    LINES(""),
    AURORA(""),
    MINIMAL(""),
    CUSTOM("")
}
