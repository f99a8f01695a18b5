/*
 * Holds the dial's hatch and see-through veil settings as flows the UI can watch, backed by the
 * "ui" shared preferences. Until load runs, each flow holds its default. The switches and the
 * pattern are written as soon as they are set. Tone, step and veil level first change only the
 * flow through the preview calls, and reach storage only through the save calls. A preview left
 * unsaved is replaced by the stored value on the next load.
 */
package io.github.zentafen.vartovyisvitla.ui

import android.content.Context
import io.github.zentafen.vartovyisvitla.Journal
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The experiments' settings, kept in the "ui" prefs. The switches are off
 * by default. */
internal object Experiments {

    private val _hatch = MutableStateFlow(false)
    val hatch: StateFlow<Boolean> = _hatch

    /**
     * Null stands for the default hatch colour; a stored tone exists only while one has been
     * saved.
     */
    private val _hatchTone = MutableStateFlow<Float?>(null)
    val hatchTone: StateFlow<Float?> = _hatchTone

    private val _hatchStep = MutableStateFlow(HATCH_STEP_DEFAULT)
    val hatchStep: StateFlow<Float> = _hatchStep

    private val _hatchPattern = MutableStateFlow(HatchPattern.LINES)
    val hatchPattern: StateFlow<HatchPattern> = _hatchPattern

    private val _clear = MutableStateFlow(false)
    val clear: StateFlow<Boolean> = _clear

    private val _clearLevel = MutableStateFlow(CLEAR_DEFAULT)
    val clearLevel: StateFlow<Float> = _clearLevel

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _hatch.value = prefs.getBoolean(KEY_HATCH, false)
        // getFloat cannot return null, so the key's presence is checked first; an absent key gives
        // null rather than 0f.
        _hatchTone.value = if (prefs.contains(KEY_HATCH_TONE)) prefs.getFloat(KEY_HATCH_TONE, 0f) else null
        // Clamps the stored step to 3..10 dp; for example, a stored 12 loads as 10.
        _hatchStep.value = prefs.getFloat(KEY_HATCH_STEP, HATCH_STEP_DEFAULT)
            .coerceIn(HATCH_STEP_MIN, HATCH_STEP_MAX)
        _hatchPattern.value = HatchPattern.of(prefs.getString(KEY_HATCH_PATTERN, null))
        _clear.value = prefs.getBoolean(KEY_CLEAR, false)
        // Clamps to 0.1..0.9; for example, a stored 0.95 loads as 0.9.
        _clearLevel.value = prefs.getFloat(KEY_CLEAR_LEVEL, CLEAR_DEFAULT)
            .coerceIn(CLEAR_MIN, CLEAR_MAX)
    }

    fun setHatch(context: Context, on: Boolean) {
        // The flow is updated before the write, so watchers see the change at once; Editor.apply()
        // then writes in the background.
        _hatch.value = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_HATCH, on)
            .apply()
        Journal.info(TAG, "the lived time hatched on the dial: $on")
    }

    /** Set the hatch's tone and step live, without writing them;
     * [saveHatchLook] keeps them. */
    fun previewHatchTone(tone: Float?) { _hatchTone.value = tone }
    /**
     * Not clamped here, so the range only holds for values that come back through load.
     */
    fun previewHatchStep(step: Float) { _hatchStep.value = step }

    /** The stroke and its gaps as drawn; written at once. */
    fun setHatchPattern(context: Context, pattern: HatchPattern) {
        _hatchPattern.value = pattern
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HATCH_PATTERN, pattern.key)
            .apply()
        Journal.info(TAG, "the hatch drawn with ${pattern.key}")
    }

    fun setClear(context: Context, on: Boolean) {
        _clear.value = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CLEAR, on)
            .apply()
        Journal.info(TAG, "the lived time see-through: $on")
    }

    /** Sets the veil's level live, without writing it; [saveClearLevel]
     * keeps it. */
    fun previewClearLevel(level: Float) { _clearLevel.value = level }

    fun saveClearLevel(context: Context) {
        // Whatever the last preview left in the flow is written as it stands.
        val level = _clearLevel.value
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_CLEAR_LEVEL, level)
            .apply()
        // Logs the level as a percentage; for example, 0.6 logs as 60%.
        Journal.info(TAG, "the lived time see-through by ${(level * 100).roundToInt()}%")
    }

    /** Writes the hatch's tone and step; a null tone removes the stored one. */
    fun saveHatchLook(context: Context) {
        val tone = _hatchTone.value
        val step = _hatchStep.value
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                // Removing the key makes the next load give null for the tone instead of a stored
                // 0f.
                if (tone == null) remove(KEY_HATCH_TONE) else putFloat(KEY_HATCH_TONE, tone)
                putFloat(KEY_HATCH_STEP, step)
            }
            .apply()
        Journal.info(TAG, "the hatch: colour ${tone ?: "default"}, a stroke every $step dp")
    }

    // the hatch's stroke step, in dp
    const val HATCH_STEP_DEFAULT = 5f
    const val HATCH_STEP_MIN = 3f
    const val HATCH_STEP_MAX = 10f

    // the veil's opacity
    const val CLEAR_DEFAULT = 0.6f
    const val CLEAR_MIN = 0.1f
    const val CLEAR_MAX = 0.9f

    private const val PREFS = "ui"
    private const val KEY_HATCH = "dial_hatch"
    private const val KEY_HATCH_TONE = "dial_hatch_tone"
    private const val KEY_HATCH_STEP = "dial_hatch_step"
    private const val KEY_HATCH_PATTERN = "dial_hatch_pattern"
    private const val KEY_CLEAR = "dial_clear"
    private const val KEY_CLEAR_LEVEL = "dial_clear_level"
    private const val TAG = "Experiments"
}
