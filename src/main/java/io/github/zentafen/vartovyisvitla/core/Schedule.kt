/*
 * Turns a group's per-hour outage-state strings into half-hour off flags, minute-of-day intervals
 * and date-time runs, then derives what the UI shows from them. halfHours is the base that
 * intervals, dayStretches, daySegments and dayTotal build on. upcomingOutages and stateRuns read
 * today and tomorrow from a Snapshot and merge pieces that touch across midnight. momentOf,
 * currentAndNext, stretchesFrom and powerEvents then read those merged lists. Formatting helpers
 * and quiet-hour checks sit alongside.
 */
package io.github.zentafen.vartovyisvitla.core

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

const val HOURS_IN_DAY = 24
const val MINUTES_IN_DAY = 1440

/** Стан годинного слота → (перша половина вимкнена, друга половина вимкнена). */
private val DEFINITE_OFF: Map<String, Pair<Boolean, Boolean>> = mapOf(
    "no" to (true to true),
    "first" to (true to false),
    "second" to (false to true),
)

/**
 * Same shape as DEFINITE_OFF. halfHours uses only one table, so a possible state reads as on in
 * definite mode, and a definite one reads as on in possible mode.
 */
private val POSSIBLE_OFF: Map<String, Pair<Boolean, Boolean>> = mapOf(
    "maybe" to (true to true),
    "mfirst" to (true to false),
    "msecond" to (false to true),
)

/** Годинні слоти, розгорнуті у півгодинні ознаки відключення. */
fun halfHours(hours: List<String>, possible: Boolean = false): List<Boolean> {
    val map = if (possible) POSSIBLE_OFF else DEFINITE_OFF
    // Unknown strings become (false, false), so each hour always yields exactly two flags, and 24
    // hours give 48 slots.
    return hours.flatMap { (map[it] ?: (false to false)).toList() }
}

/** Суцільні відрізки відключень у хвилинах доби. */
fun intervals(hours: List<String>, possible: Boolean = false): List<Interval> {
    val result = mutableListOf<Interval>()
    // -1 means no interval is open.
    var start = -1
    // Завершальне false закриває відрізок, що тягнеться до кінця доби.
    (halfHours(hours, possible) + false).forEachIndexed { i, off ->
        if (off && start < 0) {
            start = i
        } else if (!off && start >= 0) {
            // Slot index times 30 gives minutes. With slots 2 to 4 off, the interval closes at
            // i=5, giving Interval(60, 150).
            result.add(Interval(start * 30, i * 30))
            start = -1
        }
    }
    return result
}

/** Номер групи без префікса GPV ("GPV3.2" → "3.2"). */
fun groupNumber(group: String): String = group.removePrefix("GPV")

/**
 * Sorts by the integer before the dot, then by the one after it. An unparsable major number goes
 * last and a missing minor counts as 0, so "GPV3" comes before "GPV3.1" and "GPV2.2" before
 * "GPV10.1".
 */
fun sortedGroups(groups: Collection<String>): List<String> = groups.sortedWith(
    compareBy(
        { groupNumber(it).substringBefore('.').toIntOrNull() ?: Int.MAX_VALUE },
        { groupNumber(it).substringAfter('.', "").toIntOrNull() ?: 0 },
    )
)

/** Послідовні відрізки відключень, що можуть злитися через кордон доби. */
fun upcomingOutages(snapshot: Snapshot, group: String, day: LocalDate): List<Outage> {
    val outages = mutableListOf<Outage>()
    // Covers only today and tomorrow. The break stops at the first date without hours, so a
    // missing tomorrow leaves just today.
    for (offset in 0..1L) {
        val date = day.plusDays(offset)
        val hours = snapshot.hours(date, group) ?: break
        val dayIntervals = intervals(hours)
        val dayStart = date.atStartOfDay()
        for (iv in dayIntervals) {
            val start = dayStart.plusMinutes(iv.startMin.toLong())
            val end = dayStart.plusMinutes(iv.endMin.toLong())
            // Within one day intervals never touch, so a merge happens only across midnight: today
            // 23:00–24:00 and tomorrow 00:00–01:00 become one outage, 23:00–01:00.
            if (outages.isNotEmpty() && outages.last().end == start) {
                outages[outages.lastIndex] = Outage(outages.last().start, end)
            } else {
                outages.add(Outage(start, end))
            }
        }
    }
    return outages
}

fun momentOf(snapshot: Snapshot?, group: String, now: LocalDateTime): Moment {
    // Returns Unknown when there is no snapshot or no hours for today's date.
    val hours = snapshot?.hours(now.toLocalDate(), group) ?: return Moment.Unknown
    val today = now.toLocalDate()
    for (o in upcomingOutages(snapshot, group, today)) {
        // The start is inclusive and the end exclusive.
        if (!now.isBefore(o.start) && now.isBefore(o.end)) {
            // toMinutes truncates, so from 10:15:40 to 11:00 gives 44.
            val mins = Duration.between(now, o.end).toMinutes().toInt()
            return Moment.Off(until = o.end, minutesLeft = mins)
        }
        // Outages come in time order, and past ones fail both checks, so the first start after now
        // is the next outage.
        if (o.start.isAfter(now)) {
            val mins = Duration.between(now, o.start).toMinutes().toInt()
            return Moment.On(nextStart = o.start, minutesUntil = mins, outageMinutes = o.minutes)
        }
    }
    // Reached when there are no outages or all of them are over.
    return Moment.Clear
}

/** Загальна тривалість відключень за добу, хв. */
fun dayTotal(hours: List<String>): Int = intervals(hours).sumOf { it.minutes }

/** Фаза інтервалу відносно поточної хвилини доби. */
fun phaseOf(interval: Interval, minuteNow: Int?): Phase = when {
    // A null minute treats every interval as ahead.
    minuteNow == null -> Phase.AHEAD
    // The end is exclusive: for interval 60–150, minute 150 is PASSED and minute 60 is NOW.
    interval.endMin <= minuteNow -> Phase.PASSED
    interval.startMin <= minuteNow -> Phase.NOW
    else -> Phase.AHEAD
}

/**
 * 90 gives "01:30", and a day-end value of 1440 gives "24:00".
 */
fun clock(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)

/**
 * 90 gives "1 год 30 хв", 120 gives "2 год" and 0 gives "0 хв".
 */
fun shortDuration(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h > 0 && m > 0 -> "$h год $m хв"
        h > 0 -> "$h год"
        else -> "$m хв"
    }
}

/** Сусідні відрізки однакового стану, що можуть злитися через кордон доби. */
fun stateRuns(snapshot: Snapshot, group: String, day: LocalDate): List<Run> {
    val runs = mutableListOf<Run>()
    for (offset in 0..1L) {
        val date = day.plusDays(offset)
        val hours = snapshot.hours(date, group) ?: break
        val base = date.atStartOfDay()
        halfHours(hours).forEachIndexed { i, off ->
            val start = base.plusMinutes(i * 30L)
            val end = start.plusMinutes(30)
            val last = runs.lastOrNull()
            // Unlike upcomingOutages, on stretches are kept too. Each slot extends the last run
            // while the state matches, across midnight as well.
            if (last != null && last.isOff == off && last.end == start) {
                runs[runs.lastIndex] = last.copy(end = end)
            } else {
                runs.add(Run(start, end, off))
            }
        }
    }
    return runs
}

/** Поточний відрізок і наступний — для таймлайну головного екрана. */
fun currentAndNext(snapshot: Snapshot?, group: String, now: LocalDateTime): Pair<Run?, Run?> {
    // A null snapshot gives empty runs, and so (null, null).
    val runs = snapshot?.let { stateRuns(it, group, now.toLocalDate()) }.orEmpty()
    val i = runs.indexOfFirst { !now.isBefore(it.start) && now.isBefore(it.end) }
    // Same-state neighbours were merged, so the next run has the opposite state.
    return if (i < 0) null to null else runs[i] to runs.getOrNull(i + 1)
}

/** Доба сусідніми відрізками однакового стану. */
fun dayStretches(hours: List<String>): List<Pair<Interval, Boolean>> {
    val stretches = mutableListOf<Pair<Interval, Boolean>>()
    halfHours(hours).forEachIndexed { i, off ->
        val last = stretches.lastOrNull()
        if (last != null && last.second == off) {
            // Works in minutes of one day with no date, so stretches never span midnight.
            stretches[stretches.lastIndex] = last.first.copy(endMin = (i + 1) * 30) to off
        } else stretches.add(Interval(i * 30, (i + 1) * 30) to off)
    }
    return stretches
}

/** Найближчі відрізки, починаючи з поточного. */
fun stretchesFrom(snapshot: Snapshot?, group: String, now: LocalDateTime, count: Int): List<Run> {
    val runs = snapshot?.let { stateRuns(it, group, now.toLocalDate()) }.orEmpty()
    val i = runs.indexOfFirst { !now.isBefore(it.start) && now.isBefore(it.end) }
    // Starts with the run containing now. It holds fewer than count runs if the schedule ends
    // sooner.
    return if (i < 0) emptyList() else runs.drop(i).take(count)
}

/** Стан кожного півгодинного слота доби для шкали. */
fun daySegments(hours: List<String>, minuteNow: Int?): List<Segment> {
    // The first interval that contains minuteNow. It is null when minuteNow is null or falls
    // outside every outage.
    val now = intervals(hours).firstOrNull { phaseOf(it, minuteNow) == Phase.NOW }
    return halfHours(hours).mapIndexed { slot, off ->
        val slotStart = slot * 30
        when {
            !off -> Segment.ON
            // Every slot of the current outage is OFF_NOW, even those before or after minuteNow.
            now != null && slotStart >= now.startMin && slotStart < now.endMin -> Segment.OFF_NOW
            // Other off slots split by whether they end by minuteNow: slot 2 (60–90) at minute 100
            // is OFF_PASSED.
            minuteNow != null -> if (slotStart + 30 <= minuteNow) Segment.OFF_PASSED else Segment.OFF_AHEAD
            else -> Segment.OFF_AHEAD
        }
    }
}

/** Підпис порожнього списку — залежить від того, чи є графік на завтра. */
fun clearText(snapshot: Snapshot?, group: String, today: LocalDate): String {
    // The wording depends only on whether tomorrow's hours exist.
    val tomorrow = snapshot?.hours(today.plusDays(1), group)
    return if (tomorrow != null) "Відключень немає ні сьогодні, ні завтра"
    else "До кінця доби відключень немає"
}

/** Понеділок тижня, до якого ставиться дата. */
fun mondayOf(day: LocalDate): LocalDate =
    day.minusDays((day.dayOfWeek.value - 1).toLong())

/** Сума хвилин на кожну дату діапазону; для майбутніх і відсутніх днів — null. */
fun periodTotals(
    days: Map<LocalDate, List<String>>,
    from: LocalDate,
    to: LocalDate,
    today: LocalDate,
): List<DaySum> = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.map { date ->
    DaySum(date, days[date].takeIf { date <= today }?.let(::dayTotal))
}.toList()

/** Події зникнення й появи світла для кожного відключення. */
fun powerEvents(snapshot: Snapshot, group: String, day: LocalDate): List<PowerEvent> =
    upcomingOutages(snapshot, group, day).flatMap { o ->
        listOf(PowerEvent(o.start, true), PowerEvent(o.end, false))
    }

/** Чи входить момент у вікно тиші; weekday — 1=пн … 7=нд; нічне вікно належить дню, коли воно почалось. */
fun inQuietHours(from: Int, to: Int, days: Set<Int>, weekday: Int, minute: Int): Boolean {
    // Checks the time first, then which day owns the window.
    if (!inQuietHours(from, to, minute)) return false
    // After midnight in an overnight window, the owner is the previous weekday, with wrap-around:
    // Monday (1) gives (1+5)%7+1 = 7, Sunday.
    val owner = if (from > to && minute < to) (weekday + 5) % 7 + 1 else weekday
    return owner in days
}

/**
 * Minutes of the day, from inclusive and to exclusive. With from > to the window wraps midnight:
 * from=1320 and to=420 include 1380 and 419 but not 420.
 */
fun inQuietHours(from: Int, to: Int, minute: Int): Boolean = when {
    // Equal bounds mean an empty window, not the whole day.
    from == to -> false
    from < to -> minute in from until to
    else -> minute >= from || minute < to
}
