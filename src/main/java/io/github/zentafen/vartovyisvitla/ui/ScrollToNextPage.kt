package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.foundation.pager.PagerState

/** Animates the onboarding pager one page forward from the current page. */
internal suspend fun PagerState.scrollToNextPage() {
    // The target is read once, before the animation starts moving currentPage.
    animateScrollToPage(currentPage + 1)
}
