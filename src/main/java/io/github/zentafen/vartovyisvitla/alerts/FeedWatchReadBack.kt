package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Post
import io.github.zentafen.vartovyisvitla.core.parsePosts
import io.github.zentafen.vartovyisvitla.data.Back

import java.time.LocalDate

import kotlinx.coroutines.delay

/**
 * Reads a channel's history downward from where reading back stopped, at most 15 pages a run,
 * until it holds every post on or after the history start or the channel has nothing older.
 */
internal suspend fun feedWatchReadBack(
    app: App,
    channel: String,
    rule: (Post) -> FeedEvent?,
) {
    val state = app.feed.back.value[channel]
    if (state?.full == true) return
    if (app.feed.seen(channel) == null) return // very first read not done yet
    val floor = LocalDate.parse(app.feed.rules.historySince).atStartOfDay(KYIV_ZONE).toInstant()

    // Pages are read below the oldest post already held.
    var cursor = state?.oldest ?: (app.feed.seen(channel)!! + 1)
    var pages = 0
    var added = 0
    fun summary() {
        Journal.debug("FeedWatch", "$channel: read back $pages page(s) to post $cursor, $added event(s) taken in")
    }
    try {
        while (pages < 15) {
            // A page may include posts at or above the cursor; dropping them keeps each page
            // moving further down.
            val posts = parsePosts(FeedWatch.source.page(channel, cursor)).filter { it.id < cursor }
            pages++
            if (posts.isEmpty()) {
                // No older posts: the channel has been read back to its start.
                app.feed.addOld(channel, emptyList(), Back(cursor, app.feed.back.value[channel]?.reached ?: "", full = true))
                Journal.info("FeedWatch", "$channel: read back to its first post")
                return
            }
            val inRange = posts.filter { !it.at.isBefore(floor) }
            val events = inRange.mapNotNull { post ->
                try {
                    rule(post)
                } catch (e: Exception) {
                    Journal.error("FeedWatch", "$channel/${post.id}: the rule failed", e)
                    null
                }
            }
            cursor = posts.first().id
            // Dates are taken in Kyiv time and are never earlier than the history start.
            val reached = maxOf(posts.first().at, floor).atZone(KYIV_ZONE).toLocalDate().toString()
            // Any post older than the floor means this page crosses the history start, so no older
            // page is needed.
            val full = inRange.size < posts.size
            added += app.feed.addOld(channel, events, Back(oldest = cursor, reached = reached, full = full))
            if (full) {
                Journal.info("FeedWatch", "$channel: history is in, back to ${app.feed.rules.historySince}")
                return
            }
            delay(400)
        }
    } catch (e: Exception) {
        Journal.error("FeedWatch", "$channel: reading back stopped at post $cursor", e)
    } finally {
        summary()
    }
}
