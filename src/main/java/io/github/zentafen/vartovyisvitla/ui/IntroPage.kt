package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.Composable

/** One onboarding page: its [title], [text] and a [picture] slot. */
private class IntroPage(val title: String, val text: String, val picture: @Composable () -> Unit)
