package io.github.zentafen.vartovyisvitla.alerts

import android.content.Context
import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.regionTitle
import io.github.zentafen.vartovyisvitla.core.touches
import io.github.zentafen.vartovyisvitla.data.Emergency
import io.github.zentafen.vartovyisvitla.data.Location
import io.github.zentafen.vartovyisvitla.data.Places
import io.github.zentafen.vartovyisvitla.widget.Widgets
import java.time.LocalDateTime

private const val TAG = "Emergencies"

/**
 * Keeps the emergency outages of each region, marks them over per location,
 * and tells the touched locations when they begin, end or age into accident outages.
 */
object Emergencies {

    const val TITLE_AGED = "Аварійні відключення"
    const val TITLE_AGED_BY_FACT = "Аварійні відключення завершено: світло є"
    const val TITLE_BY_FACT = "Екстрені відключення завершено: світло є"
    const val TITLE_BY_HAND = "Екстрений режим вимкнено вручну"
    const val TITLE_OFF = "Екстрені відключення скасовано"
    const val TITLE_ON = "Екстрені відключення"
    const val TITLE_STALE = "Екстрені відключення завершено: немає підтвердження"

    /** Starts an emergency for the region; [quiet] stores it and refreshes widgets without notifying. */
    fun begin(context: Context, regionId: String, emergency: Emergency,
              quiet: Boolean = false) {
        // applicationContext must be the App instance, or the cast throws.
        val app = context.applicationContext as App
        val touched = app.repository.locations.value
            .filter { it.region == regionId && touches(emergency.places, regionId, Places.of(it)) }
        // Locations already marked over stay silent; only the rest are told.
        val affected = touched.filterNot { emergency.over.contains(it.id) }
        // A post that arrives when every location it touches is already over is not stored.
        if (emergency.post.isNotEmpty() && touched.isNotEmpty() && affected.isEmpty()) {
            Journal.info(TAG,
                "$regionId: ${emergency.post} seen only now, over everywhere it touches")
            app.feed.dismiss(emergency.post)
            return
        }
        // Appended as is; an equal entry already in the list is kept as well.
        app.repository.setEmergencies(regionId, list(app, regionId) + emergency)
            Journal.info(TAG, "$regionId: emergency outages began (${emergency.post.ifEmpty { "by hand" }}), " +
                "over at ${emergency.over.size}, quiet=$quiet")
        if (quiet) {
            Widgets.refreshAsync(app)
            return
        }
        // The fixed sentence first, then the emergency's own note if it has one.
        val message = listOf("Графік погодинних відключень зараз не діє.", emergency.note)
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // With no affected location, tell writes no history and notifies nobody, but widgets still
        // refresh.
        tell(app, regionId, affected, "Екстрені відключення", message,
            post = emergency.post, fromChannel = emergency.post.isNotEmpty())
    }

    /** Swaps [old] for [new] in the region's list. */
    fun replace(context: Context, regionId: String, old: Emergency, new: Emergency) {
        val app = context.applicationContext as App
        app.repository.setEmergencies(regionId,
            list(app, regionId).map { if (it == old) new else it })
        Widgets.refreshAsync(app)
    }

    /** Removes the emergency and tells the locations still under it; [post] is the cancelling post, if any. */
    fun end(context: Context, regionId: String, emergency: Emergency, post: String = "") {
        val app = context.applicationContext as App
        // Every entry equal to [emergency] is removed.
        app.repository.setEmergencies(regionId, list(app, regionId).filterNot { it == emergency })
            Journal.info(TAG, "$regionId: emergency outages over " +
                "(${emergency.post.ifEmpty { "by hand" }})")
        val affected = touched(app, regionId, emergency).filterNot { emergency.over.contains(it.id) }
        when {
            // Cancelled by a post.
            post.isNotEmpty() -> tell(app, regionId, affected,
                "Екстрені відключення скасовано",
                "Знову діє графік погодинних відключень.", post, fromChannel = true)
            // Came from a post but ended without confirmation.
            emergency.post.isNotEmpty() -> tell(app, regionId, affected,
                "Екстрені відключення завершено: немає підтвердження",
                "ДТЕК не підтверджував їх добу. Знову діє графік; фактичне світло показує, що є насправді.",
                post = "", fromChannel = true)
            // Entered by hand.
            else -> tell(app, regionId, affected,
                "Екстрені відключення скасовано", "Знову діє графік погодинних відключень.",
                post = "", fromChannel = false)
        }
    }

    /** Marks the emergency over at [location]; drops it once no touched location is left. A null [title] tells nobody. */
    fun overAt(context: Context, location: Location, was: Emergency, title: String?, body: String = "") {
        val app = context.applicationContext as App
        val regionId = location.region
        // Find the outage by post and start, never by position.
        val emergency = list(app, regionId).find { it.post == was.post && it.since == was.since } ?: return
        val over = emergency.over + location.id
        val current = emergency.copy(over = over)

        // Counted with this location already added, so the last location to go over empties the
        // list.
        val affected = touched(app, regionId, current).filterNot { over.contains(it.id) }
        Journal.info(TAG, "${location.name}: ${emergency.post.ifEmpty { "emergencies" }} over here" +
            title?.let { " - $it" }.orEmpty() + ", ${affected.size} location(s) left")
        // The stored entry is compared by equality, so it is removed or replaced as found above,
        // not as passed in.
        if (affected.isEmpty()) {
            if (emergency.post.isNotEmpty()) app.feed.dismiss(emergency.post)
            app.repository.setEmergencies(regionId, list(app, regionId).filterNot { it == emergency })
        } else {
            app.repository.setEmergencies(regionId,
                list(app, regionId).map { if (it == emergency) current else it })
        }
        if (title != null)
            // Only this location is told, and no channel post is attached to the notification.
            tell(app, regionId, listOf(location), title, body,
                post = "", fromChannel = emergency.post.isNotEmpty())
        Widgets.refreshAsync(app)
    }

    /** Marks every emergency still touching [location] over there, silently. */
    fun dismiss(context: Context, location: Location) {
        val app = context.applicationContext as App
        Journal.info(TAG, "${location.name}: switched off by hand")
        // Each match goes through overAt with a null title, so nothing is notified, but widgets
        // refresh once per emergency.
        app.repository.emergencies.value[location.region].orEmpty()
            .filterNot { it.over.contains(location.id) }
            .filter { touches(it.places, location.region, Places.of(location)) }
            .forEach { overAt(app, location, it, null) }
    }

    /** Clears all emergencies of the region and takes down their feed posts. */
    fun dismissRegion(context: Context, regionId: String) {
        val app = context.applicationContext as App
        Journal.info(TAG, "$regionId: switched off by hand")
        // Feed posts are taken down before the list is cleared, while their ids can still be read.
        app.repository.emergencies.value[regionId].orEmpty().forEach { emergency ->
            if (emergency.post.isNotEmpty()) app.feed.dismiss(emergency.post)
        }
        app.repository.setEmergencies(regionId, emptyList())
        Widgets.refreshAsync(app)
    }

    /** Turns the emergency from [post] into accident outages and tells the locations still under it. */
    fun aged(context: Context, regionId: String, post: String) {
        val app = context.applicationContext as App
        val hit = list(app, regionId).find { it.post == post } ?: return
        // Only the aged flag changes; what was over stays over.
        app.repository.setEmergencies(regionId,
            list(app, regionId).map { if (it == hit) it.copy(agedTold = true) else it })
        Journal.info(TAG, "$regionId: $post went on with no word - accident outages now")
        // The over set is unchanged by ageing, so the pre-copy entry gives the same locations.
        val affected = touched(app, regionId, hit).filterNot { hit.over.contains(it.id) }
        tell(app, regionId, affected,
            "Аварійні відключення",
            "ДТЕК не скасовував екстрені відключення вже 3 год, а світла ще немає. Графік не діє, поки не повернеться світло.",
            post = post, fromChannel = true)
    }

    /** The region's locations that the emergency's places touch. */
    private fun touched(app: App, regionId: String, emergency: Emergency): List<Location> =
        app.repository.locations.value
            .filter { it.region == regionId && touches(emergency.places, regionId, Places.of(it)) }

    /**
     * A region with no entry reads as an empty list.
     */
    private fun list(app: App, regionId: String): List<Emergency> = app.repository.emergencies.value[regionId].orEmpty()

    /** Writes a history entry for each location and notifies through the first one that wants emergencies. */
    private fun tell(app: App, regionId: String, locations: List<Location>,
                     title: String, body: String, post: String, fromChannel: Boolean) {
        // Kyiv local time to the second; LocalDateTime.toString drops the seconds when they are
        // zero, so entries may end at the minute.
        val now = LocalDateTime.now(KYIV_ZONE).withNano(0).toString()
        locations.forEach { app.alerts.addHistory(
            HistoryEntry(it.id, now, title, body)
        ) }

        // Emergencies that came from the channel are only rung if the channel is ticked for them.
        if (fromChannel && !app.feed.lab.value.hears(
                "emergencies",
                app.feed.rules.dtekChannel, regionId)) {
            Journal.info(TAG, "$regionId: unticked for emergencies, not notified")
        } else {
            // History goes to every location, but only one notification is shown, through the
            // first location that opted in.
            val who = locations.firstOrNull { it.notifyEmergency }
            if (who == null) Journal.debug(TAG, "$regionId: no location here wants this kind")
            else Notifier.show(app, Channel.EMERGENCY, who,
                title, body, heading = "${regionTitle(regionId)} · $title",
                post = post.ifEmpty { null })
        }
        Widgets.refreshAsync(app)
    }
}
