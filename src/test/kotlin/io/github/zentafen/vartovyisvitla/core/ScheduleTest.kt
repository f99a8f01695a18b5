/*
 * Checks the pure schedule functions against one hand-built open-data document: a single day on
 * which queue GPV3.2 is off from 08:00 to 10:30. The tests build their input with json or with
 * literal hour lists. They call parsing, interval and moment arithmetic, change detection and its
 * texts, quiet hours, feed mismatches and sun times, and compare each result with values worked
 * out by hand. Minutes count from midnight throughout, so 480 is 08:00 and 1440 closes the day.
 * The tests share nothing but the fixed day and the hour list.
 */
package io.github.zentafen.vartovyisvitla.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest {

    /**
     * The date that the document's "today" key has to parse to; all the expected moments below are
     * built on it.
     */
    private val day = LocalDate.of(2026, 1, 14)

    /** 08:00–10:30 off: hours 9 and 10 off, hour 11 off in its first half. */
    private val hours = (1..24).map { h -> mapOf(9 to "no", 10 to "no", 11 to "first")[h] ?: "yes" }

    /**
     * Builds the open-data JSON for one day and one queue, keyed by hour "1" to "24". Passing
     * dropHour leaves out that one key, so with dropHour = 5 the parser sees 23 hours. The same
     * day key appears under data and as "today", sch_names supplies the display name, and
     * lastUpdateStatus.at becomes collectedAt.
     */
    private fun json(hours: List<String>, dropHour: Int? = null): String {
        // Index i becomes hour key i + 1, so list element 0 is hour "1" and element 8 ("no") is
        // hour "9".
        val byHour = hours.mapIndexed { i, code -> i + 1 to code }.filter { it.first != dropHour }
            .joinToString(",") { (h, code) -> "\"$h\":\"$code\"" }
        // Raw strings joined with +; $byHour is still interpolated inside the triple quotes,
        // giving the body of the GPV3.2 object.
        return """{"fact":{"data":{"1768341600":{"GPV3.2":{$byHour}}},"update":"14.01.2026 10:30",""" +
            """"today":"1768341600"},"preset":{"sch_names":{"GPV3.2":"Черга 3.2"}},""" +
            """"lastUpdateStatus":{"at":"2026-01-14T08:31:00Z"}}"""
    }

    @Test
    fun `a schedule is parsed into days, outages and the moment now`() {
        val snap = parseOpenData(json(hours))
        assertEquals(day, snap.today)
        assertEquals("Черга 3.2", snap.groupNames["GPV3.2"])
        assertEquals(Instant.parse("2026-01-14T08:31:00Z"), snap.collectedAt)
        // The hour list comes back unchanged and in the same order, one code per hour key.
        assertEquals(hours, snap.hours(day, "GPV3.2"))
        // Hour key h covers (h−1):00 to h:00. Hours 9 and 10 give 480–600, and "first" on hour 11
        // adds 600–630, which merges into one interval of 480–630.
        assertEquals(listOf(Interval(480, 630)), intervals(hours))
        // 60 + 60 + 30 = 150 minutes without light.
        assertEquals(150, dayTotal(hours))

        val outages = upcomingOutages(snap, "GPV3.2", day)
        // The same interval turned into clock times on the given day.
        assertEquals(listOf(Outage(day.atTime(8, 0), day.atTime(10, 30))), outages)

        // At 09:00 (540) the outage runs until 630, so 630 − 540 = 90 minutes remain.
        assertEquals(Moment.Off(day.atTime(10, 30), 90), momentOf(snap, "GPV3.2", day.atTime(9, 0)))
        // At 07:00 the next outage starts at 08:00, 60 minutes away, and lasts 150 minutes.
        assertEquals(Moment.On(day.atTime(8, 0), 60, 150), momentOf(snap, "GPV3.2", day.atTime(7, 0)))
        // After 10:30 no outage is left today, so the moment is Clear and not On.
        assertEquals(Moment.Clear, momentOf(snap, "GPV3.2", day.atTime(11, 0)))
        // With no snapshot the moment is Unknown.
        assertEquals(Moment.Unknown, momentOf(null, "GPV3.2", day.atTime(11, 0)))
        // A day the snapshot has no hours for also gives Unknown and not Clear.
        assertEquals(Moment.Unknown, momentOf(snap, "GPV3.2", day.plusDays(3).atTime(11, 0)))
    }

    @Test
    fun `a schedule missing an hour or its date is refused`() {
        // A day with only 23 hour keys is rejected rather than padded.
        assertThrows(DataFormatException::class.java) { parseOpenData(json(hours, dropHour = 5)) }
        // Data with no day and no "today" key is rejected as well.
        assertThrows(DataFormatException::class.java) { parseOpenData("""{"fact":{"data":{}}}""") }
    }

    @Test
    fun `queues are numbered and sorted by number, and clocks read as people write them`() {
        assertEquals("3.2", groupNumber("GPV3.2"))
        // Sorting is by number and not by text: as strings, "GPV10.1" would come before "GPV2.1".
        assertEquals(listOf("GPV2.1", "GPV3.2", "GPV10.1"), sortedGroups(listOf("GPV10.1", "GPV2.1", "GPV3.2")))
        // The end of the day is written as 24:00, not 00:00.
        assertEquals("24:00", clock(1440))
        assertEquals("1 год 30 хв", shortDuration(90))
        // The date is dropped when the site's update falls on the given day, and kept as d.MM when
        // it does not.
        assertEquals("10:30", siteTime("14.01.2026 10:30", day))
        assertEquals("14.01 10:30", siteTime("14.01.2026 10:30", day.plusDays(1)))
    }

    @Test
    fun `a new day, a changed day and a moved end are told apart`() {
        val snap = parseOpenData(json(hours))
        // detectChanges returns the changes together with the map of known days to carry into the
        // next call; an empty map makes every day new.
        val (first, known) = detectChanges(emptyMap(), snap, "GPV3.2", day.atTime(7, 0))
        assertEquals(listOf(Change.Appeared(day, hours)), first)
        assertEquals(mapOf(day to hours), known)
        // Fed its own result again, the same snapshot reports nothing.
        assertTrue(detectChanges(known, snap, "GPV3.2", day.atTime(7, 0)).first.isEmpty())

        // The same outage now ends at 12:00: inside it, a shift; before it, a change.
        val longer = hours.mapIndexed { i, code -> if (i == 10 || i == 11) "no" else code }
        // Indices 10 and 11 are hours 11 and 12, so the outage now covers 480–720.
        val moved = parseOpenData(json(longer))
        val shift = detectChanges(known, moved, "GPV3.2", day.atTime(9, 0)).first.single()
        // Shifted carries the old end (630) and the new end (720).
        assertEquals(Change.Shifted(day, longer, 630, 720), shift)
        assertEquals("Відключення подовжено", describe(shift, day).title)
        // At 07:00 the outage has not begun, so the same data is a Changed day rather than a
        // shift.
        val change = detectChanges(known, moved, "GPV3.2", day.atTime(7, 0)).first.single()
        assertTrue(change is Change.Changed)
        assertEquals("Графік змінився", describe(change, day).title)

        // A day that becomes all "yes" is described with the cancellation title.
        val cancelled = describe(Change.Changed(day, hours, List(24) { "yes" }), day)
        assertEquals(TITLE_CANCELLED, cancelled.title)
    }

    @Test
    fun `the texts of tomorrow's schedule, a reminder and a power moment`() {
        val tomorrow = describe(Change.Appeared(day.plusDays(1), hours), day)
        assertEquals("Графік на завтра", tomorrow.title)
        // The body has three lines: the day, each outage with its length, and the day's total.
        assertEquals("Завтра, 15.01\n🔴 08:00 – 10:30 (2 год 30 хв)\nЗа день без світла 2 год 30 хв", tomorrow.body)

        // At 07:45 the outage starting at 08:00 is 15 minutes away.
        val reminder = reminderText(Outage(day.atTime(8, 0), day.atTime(10, 30)), day.atTime(7, 45))
        assertEquals(ChangeText("Відключення через 15 хв", "08:00 – 10:30 (2 год 30 хв)"), reminder)

        // Off until 10:30 with 90 minutes left, read with "clear" as the second argument.
        assertEquals(
            ChangeText("Розпочалося відключення", "За графіком — до 10:30 (1 год 30 хв)"),
            powerText(Moment.Off(day.atTime(10, 30), 90), "clear"),
        )
        // An Unknown moment gives no text at all.
        assertNull(powerText(Moment.Unknown, "clear"))
    }

    @Test
    fun `quiet hours cross midnight and belong to the day they start`() {
        // 22:00–07:00 on Sundays only: Monday 03:00 is still Sunday's night, Monday 23:00 is not.
        assertTrue(inQuietHours(1320, 420, setOf(7), weekday = 1, minute = 180))
        // The window runs from 1320 (22:00) to 420 (07:00), with days 1 to 7 counted Monday to
        // Sunday. 180 (03:00) on Monday is the tail of Sunday's night, so it is quiet. 1380
        // (23:00) on Monday starts Monday's own night, and Monday is not in the set.
        assertFalse(inQuietHours(1320, 420, setOf(7), weekday = 1, minute = 1380))
        // With no days given, 23:00 falls inside the window.
        assertTrue(inQuietHours(1320, 420, minute = 1380))
        // 600 (10:00) lies outside 22:00–07:00.
        assertFalse(inQuietHours(1320, 420, minute = 600))
    }

    @Test
    fun `a power cut off the schedule is a mismatch that marks its hours`() {
        val allOn = List(24) { "yes" }
        val power = listOf(
            FeedEvent("power_sofia/1", FeedKind.POWER_OFF, "2026-01-14T10:00", "", "", "", place = "sofia"),
            FeedEvent("power_sofia/2", FeedKind.POWER_ON, "2026-01-14T11:00", "", "", "", place = "sofia"),
        )
        // The schedule says light all day, but the feed reports power off at 10:00 and back at
        // 11:00. 720 is passed as the last argument.
        val found = mismatches(allOn, power, day, 720)
        assertEquals(1, found.size)
        // The mismatch covers 600–660, that is 10:00 to 11:00.
        assertEquals(600 to 660, found[0].startMin to found[0].endMin)
        assertEquals(MismatchKind.OFF_EXTRA, found[0].kind)
        // Here hour 10 means 10:00–11:00, unlike the 1-based hour keys of the JSON, so hour 11 is
        // left unmarked.
        assertTrue(marksHour(found[0], 10))
        assertFalse(marksHour(found[0], 11))
    }

    @Test
    fun `sun times follow the season in Kyiv`() {
        // sunTimes may return null, which these dates are expected never to do. The first date is
        // the June solstice.
        val (rise, set) = sunTimes(LocalDate.of(2026, 6, 21), KYIV_ZONE)!!
        assertTrue(rise.toLocalTime().let { it.hour == 4 && it.minute in 35..59 })
        // The summer sunset is expected between 21:00 and 21:25 local time.
        assertTrue(set.toLocalTime().let { it.hour == 21 && it.minute in 0..25 })
        val (winterRise, _) = sunTimes(LocalDate.of(2026, 1, 14), KYIV_ZONE)!!
        // In January the sun rises after 07:30.
        assertTrue(winterRise.isAfter(LocalDateTime.of(2026, 1, 14, 7, 30)))
    }
}
