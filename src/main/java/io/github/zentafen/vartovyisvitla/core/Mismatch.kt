package io.github.zentafen.vartovyisvitla.core

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Проміжок [startMin, endMin) у хвилинах доби, де фактичний стан не збігся з графіком.
 */
data class Mismatch(
    val startMin: Int,
    val endMin: Int,
    val kind: MismatchKind,
    /** Досі триває (закінчується на поточній хвилині). */
    val ongoing: Boolean,
    /**
     * OFF_EXTRA, що продовжує заплановане відключення: попередня хвилина за графіком
     * була без світла, тобто світло повернули пізніше графіка.
     */
    val late: Boolean = false,
) {
    val minutes get() = endMin - startMin
}

/** Наскільки далеко від поточної хвилини шукаємо відключення за графіком. */
const val COMPARE_AHEAD_MINUTES = 180

/** Розбіжності, коротші за це, не враховуємо. */
const val MISMATCH_GRACE_MINUTES = 5

/** Якщо від останнього переходу минуло стільки хвилин, стан вважаємо невідомим. */
const val MISMATCH_TRUST_MAX = 24 * 60

/** Скільки хвилин розбіжності в годині потрібно, щоб позначити цю годину. */
const val MISMATCH_BAR_MINUTES = 20

/** Чи займає розбіжність у годині [hour] щонайменше [MISMATCH_BAR_MINUTES] хвилин. */
fun marksHour(mismatch: Mismatch, hour: Int): Boolean {
    val cellStart = hour * 60
    // Overlap with the hour. For 50..85, hour 1 gives 85 - 60 = 25 and is marked, while hour 0
    // gives 10 and is not. With no overlap the value is negative.
    val perCell = minOf(mismatch.endMin, cellStart + 60) - maxOf(mismatch.startMin, cellStart)
    return perCell >= MISMATCH_BAR_MINUTES
}

/**
 * Порівнює фактичні вмикання/вимикання за день [day] з графіком [hours]
 * до хвилини [minuteNow] (або до кінця доби) і повертає проміжки розбіжностей.
 */
fun mismatches(
    hours: List<String>,
    power: List<FeedEvent>,
    day: LocalDate,
    minuteNow: Int?,
    grace: Int = MISMATCH_GRACE_MINUTES,
): List<Mismatch> {
    val dayStart = day.atStartOfDay()

    // Лише справжні переходи живлення, без анульованих подій
    val events = power
        .filter { (it.kind == FeedKind.POWER_OFF || it.kind == FeedKind.POWER_ON) && !it.void }
        .sortedWith(EVENT_ORDER)
        .map { Turn(Duration.between(dayStart, LocalDateTime.parse(it.at)).toMinutes().toInt(),
            it.kind == FeedKind.POWER_OFF, it.minutes) }
        .filter { it.at < MINUTES_IN_DAY }
        .sortedBy { it.at }
    // With no transitions the actual state is unknown, so nothing is reported even if the schedule
    // has outages.
    if (events.isEmpty()) return emptyList()

    val definite = halfHours(hours)
    val possible = halfHours(hours, true)
    val nowMin = (minuteNow ?: MINUTES_IN_DAY).coerceIn(0, MINUTES_IN_DAY)

    val raw = mutableListOf<Mismatch>()
    var runKind: MismatchKind? = null
    var runStart = 0
    fun close(runEnd: Int) {
        val kind = runKind ?: return
        val atNow = minuteNow != null && runEnd == nowMin
        // Runs shorter than grace are dropped, and runs split by an unknown minute are never
        // joined.
        if (runEnd - runStart >= grace)
            raw += Mismatch(runStart, runEnd, kind, atNow,
                late = kind == MismatchKind.OFF_EXTRA && runStart > 0 &&
                    scheduledOff(definite, possible, runStart - 1),)
        runKind = null
    }
    for (m in 0 until nowMin step 1) {
        val actual = stateAt(events, m)
        val scheduledOff = scheduledOff(definite, possible, m)
        val kind = when {
            actual == true  && !scheduledOff -> MismatchKind.OFF_EXTRA
            actual == false &&  scheduledOff -> MismatchKind.ON_EXTRA
            else -> null
        }
        // A change of kind closes the current run at m, which is its exclusive end.
        if (kind != runKind) { close(m); if (kind != null) { runKind = kind; runStart = m } }
    }
    close(nowMin)
    return raw
}

/** Чи припадає хвилина на відключення за будь-яким із двох графіків півгодин. */
private fun scheduledOff(definite: List<Boolean>, possible: List<Boolean>, minute: Int): Boolean {
    val h = minute / 30
    return (h in definite.indices && definite[h]) || (h in possible.indices && possible[h])
}

/** Стан на хвилину [minute]: true — світла немає, false — є, null — невідомо. */
private fun stateAt(events: List<Turn>, minute: Int): Boolean? {
    val i = events.indexOfLast { it.at <= minute }
    if (i < 0) return null
    val prev = events[i]
    val next = events.getOrNull(i + 1)
    // Наступний перехід із підтвердженням діє вже за [confirms] хвилин до своєї мітки
    val nextInEffect = next != null && next.confirms > 0 &&
            minute >= next.at - next.confirms
    // Within confirms minutes before the next transition, the state is the opposite of that
    // transition, even when prev is older than MISMATCH_TRUST_MAX.
    if (nextInEffect) return !next!!.off
    // Надто давній перехід уже не свідчить про поточний стан
    if (minute - prev.at >= MISMATCH_TRUST_MAX) return null
    return prev.off
}

private class Turn(val at: Int, val off: Boolean, val confirms: Int)

/**
 * A null schedule gives no outages. The offset moves the previous day below zero and the next day
 * past 1440.
 */
private fun List<String>?.outages(offset: Int): List<Interval> =
    (this?.let { intervals(it) + intervals(it, true) } ?: emptyList())
        .map { Interval(it.startMin + offset, it.endMin + offset) }

/**
 * Пояснює, як фактичне вимкнення чи ввімкнення на хвилині [minute] співвідноситься
 * з графіком відключень (разом із графіками попереднього й наступного дня).
 *
 * [lasted] — скільки тривало відключення, що щойно закінчилося.
 */
fun comparison(
    hours: List<String>,
    minute: Int,
    off: Boolean,
    lasted: Int,
    grace: Int = MISMATCH_GRACE_MINUTES,
    before: List<String>? = null,
    after: List<String>? = null,
): List<String> {
    val schedule = (
    before.outages(-MINUTES_IN_DAY) + hours.outages(0) + after.outages(MINUTES_IN_DAY)
    )
        .sortedBy { outage -> outage.startMin }

    fun lateBy(diffMin: Int, early: String, late: String): String = when {
        kotlin.math.abs(diffMin) <= grace -> "за графіком"
        diffMin > 0 -> "на ${shortDuration(diffMin)} $late"
        else -> "на ${shortDuration(-diffMin)} $early"
    }

    // Wraps into one day, so -60 shows as 1380 and 1500 as 60.
    fun startClock(min: Int): String = clock((min % MINUTES_IN_DAY + MINUTES_IN_DAY) % MINUTES_IN_DAY)

    // An end on a day boundary is shown as 1440, never 0.
    fun endClock(min: Int): String = clock(
        when {
            min <= 0 -> min + MINUTES_IN_DAY
            min > MINUTES_IN_DAY -> min - MINUTES_IN_DAY
            else -> min
        }
    )

    // Зливаємо відключення, що перекриваються або стикуються
    val windows = mutableListOf<Interval>()
    for (interval in schedule) {
        val last = windows.lastOrNull()
        // Touching windows merge too, so [60,120) and [120,180) become [60,180).
        if (last != null && interval.startMin <= last.endMin)
            windows[windows.lastIndex] =
                Interval(last.startMin, maxOf(last.endMin, interval.endMin))
        else windows += interval
    }
    if (off) {
        // Takes the window holding minute or starting within COMPARE_AHEAD_MINUTES, nearest by
        // start. Off at 130 in 120..240 reads as 10 minutes later.
        val window = windows
            .filter { if (minute in it.startMin until it.endMin) true
            else it.startMin - minute in 0..COMPARE_AHEAD_MINUTES }
            .minByOrNull { kotlin.math.abs(it.startMin - minute) }
            ?: return listOf("Вимкнули поза графіком")
        return listOf(
            "Вимкнули ${lateBy(minute - window.startMin, "раніше графіка", "пізніше графіка")} " +
                "(${startClock(window.startMin)})",
            "За графіком відключення до ${endClock(window.endMin)}",
        )
    }

    val outageStart = minute - lasted
    // Picks the window overlapping [outageStart, minute) most, and only a positive overlap counts.
    // With lasted 0, the latest window that has started and ended at most 180 minutes ago is used.
    val window = if (lasted > 0)
        windows
            .maxByOrNull { minOf(it.endMin, minute) - maxOf(it.startMin, outageStart) }
            ?.takeIf { minOf(it.endMin, minute) - maxOf(it.startMin, outageStart) > 0 }
    else windows
        .filter { it.startMin <= minute && minute - it.endMin <= COMPARE_AHEAD_MINUTES }
        .maxByOrNull { it.endMin }
    if (window == null) {
        val seen = if (lasted > 0) " (${shortDuration(lasted)})" else ""
        return listOf("Відключення поза графіком$seen")
    }
    val lines = mutableListOf(
        "Увімкнули ${lateBy(minute - window.endMin, "раніше графіка", "пізніше графіка")} " +
            "(${endClock(window.endMin)})",
    )

    // Порівнюємо тривалість фактичного відключення із запланованою
    if (lasted > 0) {
        // Compared with the merged window, not a single scheduled interval.
        val diff = lasted - window.minutes
        lines += when {
            kotlin.math.abs(diff) <= grace ->
                "Відключення тривало, як за графіком (${shortDuration(window.minutes)})"
            diff > 0 ->
                "Відключення вийшло на ${shortDuration(diff)} довшим за плановий " +
                    "(${shortDuration(window.minutes)})"
            else ->
                "Відключення вийшло на ${shortDuration(-diff)} коротшим за плановий " +
                    "(${shortDuration(window.minutes)})"
        }
    }
    return lines
}
