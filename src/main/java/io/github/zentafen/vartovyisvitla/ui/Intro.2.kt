package io.github.zentafen.vartovyisvitla.ui

private const val PAGES = 6
private const val PREFS = "ui"
private const val KEY_SEEN = "intro_seen"
private const val TAG = "Intro"
private const val WEEK_OFF_EXTRA = 4

/** Поточний час для демо-секцій. */
private const val DEMO_NOW = 10 * 60 + 5 // 10:05

// ─────────────── демо-дані ───────────────

private fun span(sh: Int, sm: Int, eh: Int, em: Int): IntRange =
    (sh * 60 + sm) until (eh * 60 + em)

// Для кожної години доби: чи вимкнено першу та/або другу її половину.
private fun demoHours(vararg off: IntRange): List<String> =
    (0..23).map { h ->
        val a = h * 60
        // Each half is judged only by its first minute, and span ends are exclusive, so span(3,
        // 30, 7, 30) marks hour 3 as "second" and hour 7 as "first".
        val b = a + 30
        fun isOff(x: Int) = off.any { x in it }
        when {
            isOff(a) && isOff(b) -> "no"
            isOff(a) -> "first"
            isOff(b) -> "second"
            else -> "yes"
        }
    }

private val HOME_TODAY = demoHours(span(3, 30, 7, 30), span(13, 30, 21, 0))
private val HOME_TOMORROW = demoHours(span(6, 0, 10, 0), span(17, 0, 21, 0))
private val WORK_TODAY = demoHours(span(6, 30, 8, 0), span(11, 0, 14, 0), span(18, 0, 22, 0))
private val COTTAGE_TODAY = demoHours(span(8, 0, 12, 0), span(16, 0, 19, 30))

/**
 * Entries pair with WEEK_OFF by index, seven per list.
 */
private val WEEK_ON = listOf(12.7f, 15.9f, 16.4f, 18.5f, 9.1f, 13.2f, 16.5f)
private val WEEK_OFF = listOf(11.2f, 8.0f, 7.6f, 5.5f, 14.8f, 10.7f, 7.4f)
