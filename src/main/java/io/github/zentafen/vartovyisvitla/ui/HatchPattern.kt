/*
 * Hatch styles, each with a stored key, a display title and a theme group that is empty for the
 * plain ones; of turns a stored key back into its entry.
 */
package io.github.zentafen.vartovyisvitla.ui

/**
 * How the hatching looks.
 *
 * Some belong to a [theme]; the rest have an empty one.
 */
enum class HatchPattern(val key: String, val title: String, val theme: String = "") {
    LINES("lines", "Штрихи"),
    CROSS("cross", "Сітка"),
    DOTS("dots", "Крапки"),
    TICKS("ticks", "Риски"),
    PUMPKINS("pumpkins", "Гарбузи", theme = "Хелловін"),
    SKULLS("skulls", "Черепи", theme = "Хелловін"),
    WEB("web", "Павутиння", theme = "Хелловін"),
    SNOWFLAKES("snowflakes", "Сніжинки", theme = "Різдво та Новий рік"),
    GARLAND("garland", "Гірлянда", theme = "Різдво та Новий рік"),
    BAUBLES("baubles", "Іграшки", theme = "Різдво та Новий рік"),
    ICE("ice", "Лід", theme = "Різдво та Новий рік");

    companion object {
        /**
         * A null or unmatched key falls back to LINES.
         */
        fun of(key: String?): HatchPattern = entries.firstOrNull { it.key == key } ?: LINES
    }
}
