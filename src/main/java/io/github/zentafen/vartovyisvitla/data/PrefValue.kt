package io.github.zentafen.vartovyisvitla.data

import kotlinx.serialization.Serializable

/**
 * One stored setting, labelled with its type. type — the kind of the value, text — its text
 * representation; `set` keeps `items`, `string` and numbers keep `text`.
 */
@Serializable
data class PrefValue(
    val type: String,
    val text: String = "",
    val items: List<String> = emptyList(),
) {
    /**
     * Unknown types and text that does not parse give null; "boolean" accepts only exactly "true"
     * or "false".
     */
    fun value(): Any? = when (type) {
        "string" -> text
        "int" -> text.toIntOrNull()
        "long" -> text.toLongOrNull()
        "float" -> text.toFloatOrNull()
        "boolean" -> text.toBooleanStrictOrNull()
        "set" -> items.toSet()
        else -> null
    }
}
