/*
 * The wide widget: StatusWidget used with nothing overridden.
 */
package io.github.zentafen.vartovyisvitla.widget

class WideWidget : StatusWidget()
