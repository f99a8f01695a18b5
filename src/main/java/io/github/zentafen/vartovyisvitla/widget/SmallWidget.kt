/*
 * The plain status widget: StatusWidget with nothing overridden.
 */
package io.github.zentafen.vartovyisvitla.widget

internal class SmallWidget : StatusWidget()
