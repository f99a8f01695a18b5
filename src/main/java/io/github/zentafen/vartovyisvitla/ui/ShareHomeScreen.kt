package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect

import io.github.zentafen.vartovyisvitla.Journal

/**
 * Takes the home screen as a picture and copies it to the clipboard.
 * The marks are hidden for two frames first, so the picture is drawn without them.
 */
private suspend fun shareHomeScreen(context: Context, screenView: View,
                                            hideMarks: MutableState<Boolean>, pictureBounds: MutableState<Rect?>
) {
    hideMarks.value = true
    try {
        // Two frames let the hidden marks recompose and then draw before the view is captured.
        repeat(2) { withFrameNanos {} }
        // Missing bounds throw into the catch below, so the failure is journaled, not raised.
        val crop = pictureBounds.value ?: error("the picture is not laid out")
        val picture = ScheduleShare.draw(screenView, crop)
        ScheduleShare.copy(context, picture)
        Journal.info("Share", "the home screen copied")
    } catch (e: Exception) {
        Journal.error("Share", "the home screen's picture could not be taken", e)
    } finally {
        // In finally, the marks come back even when taking the picture fails.
        hideMarks.value = false
    }
}
