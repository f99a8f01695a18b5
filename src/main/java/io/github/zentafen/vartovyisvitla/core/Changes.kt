package io.github.zentafen.vartovyisvitla.core

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

const val NO_OUTAGES = "Відключень немає"
const val TITLE_CANCELLED = "Відключення скасовано"

val DAY_STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")

/**
 * Diff a refreshed snapshot against the hours already known for the group.
 *
 * Past days are ignored. On today, a single outage that is underway and whose
 * end has moved is reported as a shift rather than a plain change.
 *
 * Returns the changes and the current hours per day.
 */
fun detectChanges(
    known: Map<LocalDate, List<String>>,
    snapshot: Snapshot,
    group: String,
    now: LocalDateTime,
): Pair<List<Change>, Map<LocalDate, List<String>>> {
    val today = now.toLocalDate()
    val changes = mutableListOf<Change>()
    // Holds only today and later days, so past days drop out of the returned hours.
    val fresh = mutableMapOf<LocalDate, List<String>>()

    // Sorted so changes come out in date order.
    for (day in snapshot.days.keys.sorted()) {
        // Days before today are skipped.
        if (day.isBefore(today)) continue
        // Days without hours for the group are left out of the returned map as well as the
        // changes.
        val hours = snapshot.hours(day, group) ?: continue
        fresh[day] = hours

        val before = known[day]
        if (before == null) {
            changes += Change.Appeared(day, hours)
            continue
        }
        // List equality, so the same hours in a different order still count as a change.
        if (before == hours) continue

        // On today, an ongoing outage whose end moved is reported as a shift.
        val shifted = if (day == today) ongoingShift(day, before, hours, now) else null
        changes += shifted ?: Change.Changed(day, before, hours)
    }
    return changes to fresh
}

/**
 * The day's only difference is one outage whose end has moved while the clock
 * is still inside it. Anything else (two edits at once, a different outage,
 * a start time that moved too) is reported as a plain change instead.
 */
private fun ongoingShift(
    day: LocalDate,
    before: List<String>,
    after: List<String>,
    now: LocalDateTime,
): Change.Shifted? {
    val was = intervals(before)
    val current = intervals(after)
    val vanished = was.filterNot { it in current }
    val appeared = current.filterNot { it in was }
    // Exactly one interval must have vanished and exactly one appeared; two edits at once, or an
    // added or removed outage, fall back to a plain change.
    if (vanished.size != 1 || appeared.size != 1) return null

    val (old, new) = vanished.single() to appeared.single()
    // A moved start means a different outage, not a shift.
    if (old.startMin != new.startMin) return null

    // Minutes since midnight, e.g. 13:45 gives 825.
    val clockNow = now.hour * 60 + now.minute
    // The window runs from the start to the later of the two ends, so both directions count:
    // 600–840 stretched to 960 still matches at 900 (15:00), and 600–840 cut to 720 still matches
    // at 780 (13:00).
    if (clockNow !in old.startMin until maxOf(old.endMin, new.endMin)) return null

    return Change.Shifted(day, after, old.endMin, new.endMin)
}

fun dayLabel(day: LocalDate, today: LocalDate): String = when (day) {
    today -> "Сьогодні, ${day.format(DAY_STAMP)}"
    today.plusDays(1) -> "Завтра, ${day.format(DAY_STAMP)}"
    else -> day.format(DAY_STAMP)
}

fun intervalText(interval: Interval): String =
    "${clock(interval.startMin)} – ${clock(interval.endMin)} (${shortDuration(interval.minutes)})"

/** Minutes wrapped into a single day's clock. */
private fun endClock(minutes: Int): String = clock(minutes % MINUTES_IN_DAY)

/** One line per outage, plus a tally of the day's total. */
private fun outageLines(hours: List<String>): List<String> {
    val lines = mutableListOf<String>()
    val definite = intervals(hours)
    // The no-outage line depends only on definite outages; possible ones are still listed after
    // it.
    if (definite.isEmpty()) lines += NO_OUTAGES
    definite.forEach { lines += "🔴 ${intervalText(it)}" }
    intervals(hours, possible = true).forEach { lines += "🟡 можливо ${intervalText(it)}" }
    // The day total follows only when there is a definite outage.
    if (definite.isNotEmpty()) lines += "За день без світла ${shortDuration(dayTotal(hours))}"
    return lines
}

fun describe(change: Change, today: LocalDate): ChangeText {
    val label = dayLabel(change.day, today)
    return when (change) {
        is Change.Appeared -> ChangeText(
            title = if (change.day == today) "Новий графік" else "Графік на завтра",
            body = (listOf(label) + outageLines(change.hours)).joinToString("\n"),
        )
        is Change.Changed -> {
            val before = intervals(change.before)
            val after = intervals(change.after)
            ChangeText(
                title = if (after.isEmpty()) TITLE_CANCELLED else "Графік змінився",
                body = listOf(
                    label,
                    "Стало: ${after.joinToString(", ") { intervalText(it) }.ifEmpty { "відключень немає" }}",
                    "Було: ${before.joinToString(", ") { intervalText(it) }.ifEmpty { "відключень не було" }}",
                ).let { lines ->
                    if (after.isEmpty()) lines
                    else lines + "За день без світла ${shortDuration(dayTotal(change.after))}"
                }.joinToString("\n"),
            )
        }
        is Change.Shifted -> {
            val extended = change.extended
            ChangeText(
                title = when {
                    extended -> "Відключення подовжено"
                    else -> "Відключення скорочено"
                },
                body = (listOf(
                    "Світло буде о ${endClock(change.newEnd)} (було о ${endClock(change.oldEnd)})",
                ) + outageLines(change.after)).joinToString("\n"),
            )
        }
    }
}

fun reminderText(outage: Outage, now: LocalDateTime): ChangeText {
    // A start already in the past shows zero minutes rather than a negative count.
    val minutesLeft = Duration.between(now, outage.start).toMinutes().toInt().coerceAtLeast(0)
    val hm = DateTimeFormatter.ofPattern("HH:mm")
    // An end exactly at midnight prints as 24:00 so it reads as the close of the start day, not
    // 00:00.
    val end = if (outage.end.toLocalTime().toSecondOfDay() == 0) "24:00" else outage.end.format(hm)
    return ChangeText(
        title = "Відключення через ${shortDuration(minutesLeft)}",
        body = "${outage.start.format(hm)} – $end (${shortDuration(outage.minutes)})",
    )
}

/** Null for an unknown moment. */
fun powerText(moment: Moment, clear: String): ChangeText? {
    val hm = DateTimeFormatter.ofPattern("HH:mm")
    return when (moment) {
        is Moment.Off -> ChangeText(
            title = "Розпочалося відключення",
            body = "За графіком — до ${clockOf(hm, moment.until)} (${shortDuration(moment.minutesLeft)})",
        )
        is Moment.On -> ChangeText(
            title = "Відключення завершилося",
            body = "За графіком. Наступне відключення о ${moment.nextStart.format(hm)}, " +
                    "через ${shortDuration(moment.minutesUntil)}",
        )
        Moment.Clear -> ChangeText(
            title = "Відключення завершилося",
            body = "За графіком. $clear",
        )
        // Null means nothing is announced for this moment.
        Moment.Unknown -> null
    }
}

/** 24:00 for an end at midnight, not the next day's 00:00. */
private fun clockOf(hm: DateTimeFormatter, time: LocalDateTime): String =
    if (time.toLocalTime().toSecondOfDay() == 0) "24:00" else time.format(hm)
