package io.github.zentafen.vartovyisvitla.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.isDaylight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The theme choice: remembered in the phone, applied to the palette
 * and told to the system.
 */
object Themes {

    private const val PREFS = "ui"
    private const val KEY = "theme"
    private const val TAG = "Theme"

    private val _choice = MutableStateFlow(ThemeChoice.AUTO)
    val choice: StateFlow<ThemeChoice> = _choice

    /**
     * The choice remembered in this phone, with this configuration
     * taken into account: the configuration tells whether the phone
     * is in night mode right now.
     */
    fun apply(context: Context, configuration: Configuration = context.resources.configuration) {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        val choice = ThemeChoice.entries.find { it.name == saved }
            ?: ThemeChoice.AUTO
        val night = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val light = when (choice) {
            ThemeChoice.AUTO -> !night        // follows the phone
            ThemeChoice.LIGHT -> true
            ThemeChoice.DARK -> false
            ThemeChoice.ADAPTIVE -> isDaylight()
        }
        if (choice != _choice.value || light != Palette.isLight) {
            Journal.info(TAG, "theme: $choice, the phone is ${if (night) "dark" else "light"} -> ${if (light) "light" else "dark"}")
        }
        _choice.value = choice
        Palette.use(light)
        // The system is told the choice too.
        tellSystem(context, choice, light)
    }

    // Where the phone decides, the system is told to follow it; otherwise
    // it is told the night mode that matches our own theme.
    private fun tellSystem(context: Context, choice: ThemeChoice, light: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return // the system does not yet know the word
        try {
            val manager = context.getSystemService(UiModeManager::class.java) ?: return
            val fraction = when (choice) {
                ThemeChoice.AUTO -> UiModeManager.MODE_NIGHT_AUTO
                ThemeChoice.LIGHT -> UiModeManager.MODE_NIGHT_NO
                ThemeChoice.DARK -> UiModeManager.MODE_NIGHT_YES
                ThemeChoice.ADAPTIVE -> if (light) UiModeManager.MODE_NIGHT_NO else UiModeManager.MODE_NIGHT_YES
            }
            // Only a change is told: the same mode is not repeated.
            val book = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (book.getInt("told_night_mode", -1) == fraction) return
            manager.setApplicationNightMode(fraction)
            book.edit().putInt("told_night_mode", fraction).apply()
            Journal.info(TAG, "the system told the theme: $choice")
        } catch (e: Exception) {
            // Not fatal: the app's own theme is already applied.
            Journal.error(TAG, "the theme could not be told to the system", e)
        }
    }

    /**
     * The new choice, remembered and applied.
     */
    fun choose(context: Context, choice: ThemeChoice) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, choice.name).apply()
        } catch (e: Exception) {
            Journal.error(TAG, "the theme could not be saved", e)
        }
        apply(context)
    }
}
