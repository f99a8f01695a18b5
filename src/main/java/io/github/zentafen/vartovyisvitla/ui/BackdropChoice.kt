package io.github.zentafen.vartovyisvitla.ui

/**
 * Варіанти фону, з підписом для показу користувачеві.
 */
enum class BackdropChoice(val label: String) {
    NONE("Без фону"),
    SKY("Небо"),
    CITY("Місто"),
    LINES("Лінії електропередач"),
    AURORA("Сяйво"),
    MINIMAL("Мінімалізм"),
    CUSTOM("Власне фото")
}
