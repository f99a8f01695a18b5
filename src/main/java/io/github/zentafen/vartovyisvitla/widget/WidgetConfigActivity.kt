package io.github.zentafen.vartovyisvitla.widget

/**
 * Intent extra key; the string must match wherever it is read.
 */
const val EXTRA_FROM_APP = "from_app"
private const val TAG = "WidgetConfig"
