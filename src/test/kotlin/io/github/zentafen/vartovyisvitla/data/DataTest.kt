/*
 * Exercises the data layer against a temporary folder through Robolectric. The repository fetches
 * a region, keeps its ETag and stored snapshot, and reloads both when a new Repository is opened
 * on the same folder. The tests also cover locations, emergencies and the day log, each written by
 * one instance and read back by a fresh one, and the address search for streets and houses. Each
 * test gets a new empty folder from the TemporaryFolder rule, so nothing stored carries over
 * between tests.
 */
package io.github.zentafen.vartovyisvitla.data

import android.app.Application
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Read again on each use, in the Kyiv zone, so the day matches the day the fetched schedule is
     * keyed by.
     */
    private val today get() = LocalDate.now(KYIV_ZONE)

    @Test
    fun `a region's schedule is fetched, revalidated, stored and read back`() = runBlocking {
        val dir = folder.root
        // Each store reads from and writes to this one folder.
        val repository = Repository(dir)
        repository.add(Location(name = "Дім", region = "kyiv", group = "GPV1.1"))
        repository.refresh("kyiv")
        val fetched = repository.regions.value.getValue("kyiv")
        // An empty error string means the last refresh succeeded.
        assertEquals("", fetched.error)
        // The fetched day holds one code for each of the 24 hours.
        assertEquals(24, fetched.snapshot!!.hours(today, "GPV1.1")!!.size)
        val etag = repository.readMeta("kyiv").etag
        assertTrue(etag.isNotEmpty())

        // The stored ETag brings a 304: the snapshot stays, only the check time moves.
        assertEquals(Fetched.NotModified, ScheduleSource().fetch("kyiv", etag))
        repository.refresh("kyiv")
        // After a not-modified refresh the snapshot is equal to the one fetched before.
        assertEquals(fetched.snapshot, repository.regions.value.getValue("kyiv").snapshot)
        // The ETag stays the same because no new body arrived.
        assertEquals(etag, repository.readMeta("kyiv").etag)

        // A new repository on the same folder reads the stored schedule without fetching.
        assertEquals(fetched.snapshot, Repository(dir).regions.value.getValue("kyiv").snapshot)
    }

    @Test
    fun `with the API refusing, the raw copy is fetched, and a failing region keeps its error`() = runBlocking {
        // With the API refusing, the fetch still comes back Fresh, by the "raw" route and with no
        // ETag.
        val raw = ScheduleSource().fetch("api-down") as Fetched.Fresh
        assertEquals("raw", raw.via)
        assertEquals("", raw.etag)

        val repository = Repository(folder.root)
        repository.refresh("lviv")
        // The failed region stays in the map, carrying its HTTP status in error.
        assertTrue(repository.regions.value.getValue("lviv").error.contains("HTTP 404"))
    }

    @Test
    fun `locations added, updated, starred and removed survive a new repository`() {
        val repository = Repository(folder.root)
        val home = Location(name = "Дім", region = "kyiv", group = "GPV1.1")
        val work = Location(name = "Робота", region = "kyiv-region", group = "GPV3.2", town = "Буча")
        repository.add(home)
        repository.add(work)
        // update replaces the location with the same id and keeps its position.
        repository.update(work.copy(name = "Офіс"))
        repository.star(work.id)
        // Starring home takes the pin away from work, so at most one location stays pinned.
        repository.star(home.id)
        // Removing the pinned location leaves nothing pinned.
        repository.remove(home.id)
        // The copy with a new id counts as a different location and is added after work.
        repository.add(home.copy(id = "again"))

        val reread = Repository(folder.root).locations.value
        // The order is insertion order: work (renamed), then the re-added home.
        assertEquals(listOf("Офіс", "Дім"), reread.map { it.name })
        assertEquals(listOf(false, false), reread.map { it.pinned })
        // The town survives the update and the rewrite.
        assertEquals("Буча", reread[0].town)
    }

    @Test
    fun `emergencies in the old one-entry format are still read, an empty list drops the region`() {
        // The old format stores one object for each region instead of a list.
        File(folder.root, "emergencies.json").writeText(
            """{"kyiv":{"since":"2026-01-14T10:30","note":"Екстрені","places":["district:Оболонський"]}}""",
        )
        val repository = Repository(folder.root)
        // The single old object is read as a list with one entry.
        val old = repository.emergencies.value.getValue("kyiv").single()
        assertEquals("2026-01-14T10:30", old.since)
        assertEquals(listOf("district:Оболонський"), old.places)

        // An empty list removes the region's key entirely, and the removal is saved to disk.
        repository.setEmergencies("kyiv", emptyList())
        assertEquals(emptyMap<String, List<Emergency>>(), Repository(folder.root).emergencies.value)
    }

    @Test
    fun `the day log keeps its days and forgets the oldest`() {
        val log = DayLog(folder.root)
        // key combines region and queue, so each queue of each region has its own log.
        val key = DayLog.key("kyiv", "GPV1.1")
        val day = LocalDate.of(2026, 1, 14)
        // This day is 500 days back and is not kept.
        log.record(key, day.minusDays(500), listOf("no"))
        log.record(key, day, listOf("yes"))
        log.record(key, day.plusDays(1), listOf("no", "yes"))
        val kept = DayLog(folder.root).days.value.getValue(key)
        // The surviving days are keyed by ISO date text and map to the hour codes recorded for
        // them.
        assertEquals(mapOf("2026-01-14" to listOf("yes"), "2026-01-15" to listOf("no", "yes")), kept)
    }

    @Test
    fun `the address search gives streets, then houses with their queues`() = runBlocking {
        // A prefix finds every street that contains it, in the order shown, and case does not
        // matter here.
        assertEquals(listOf("вул. Хрещатик", "пров. Хрещатий"), AddressSearch.streets("хрещ").map { it.name })
        val street = AddressSearch.streets("хрещатик").single()
        assertEquals("вул. Хрещатик", street.name)
        val houses = AddressSearch.houses(street)
        // A house may belong to more than one queue.
        assertEquals(AddressHouse("22", listOf("1.2", "4.1")), houses.first { it.number == "22" })
        assertEquals(listOf("3.2"), houses.first { it.number == "36" }.queues)

        // The prompt row of a street is no house.
        assertTrue(AddressSearch.houses(AddressSearch.streets("зодчих").single()).none { it.number.startsWith("Натисніть") })
        // houses is a suspend function, so it runs inside runBlocking within the assertThrows
        // lambda.
        val error = assertThrows(IOException::class.java) { runBlocking { AddressSearch.houses(AddressStreet("", "")) } }
        assertNotNull(error.message)
        // A failed request surfaces as an IOException whose message starts with the HTTP status.
        assertTrue(error.message!!.startsWith("HTTP 404"))
    }
}
