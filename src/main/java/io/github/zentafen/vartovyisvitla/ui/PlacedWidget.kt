package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.widget.WidgetStyle

/** A placed widget: its [id], [kind], [place] and [style]. */
class PlacedWidget(
    val id: Int,
    val kind: String,
    val place: String,
    val style: WidgetStyle,
)
