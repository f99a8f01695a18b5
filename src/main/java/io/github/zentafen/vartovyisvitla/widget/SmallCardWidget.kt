package io.github.zentafen.vartovyisvitla.widget

/* The card flavour of the status widget. */

internal class SmallCardWidget : StatusWidget() {
    /**
     * Selects the card flavour of the shared status widget.
     */
    override val card: Boolean = true
}
