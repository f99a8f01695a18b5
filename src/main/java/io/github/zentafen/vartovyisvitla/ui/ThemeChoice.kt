/*
 * Lists four theme options, each holding a Ukrainian text label.
 */
package io.github.zentafen.vartovyisvitla.ui

// Вибір теми застосунку.
enum class ThemeChoice(val label: String) {
    AUTO("Авто"), ADAPTIVE("Адаптивна"), LIGHT("Світла"), DARK("Темна")
}
