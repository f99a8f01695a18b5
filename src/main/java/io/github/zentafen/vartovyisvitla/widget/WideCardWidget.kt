package io.github.zentafen.vartovyisvitla.widget

/** Wide widget drawn in the card design. */
class WideCardWidget : StatusWidget() {
    /**
     * This override is all that sets it apart from WideWidget.
     */
    override val card: Boolean = true
}
