/*
 * Runs one update check and routes the outcome: a newer version opens the update screen, and any
 * other result is stored for the caller to show.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import io.github.zentafen.vartovyisvitla.data.UpdateCheck
import io.github.zentafen.vartovyisvitla.data.Updates

suspend fun checkForUpdates(
    context: Context,
    checking: MutableState<Boolean>,
    updateCheck: MutableState<UpdateCheck?>,
) {
    val result = Updates.check(context)
    // Cleared before branching, so the busy flag drops on both paths.
    checking.value = false
    if (result is UpdateCheck.Newer) {
        context.startActivity(Intent(context, UpdateActivity::class.java))
    } else {
        updateCheck.value = result
    }
}
