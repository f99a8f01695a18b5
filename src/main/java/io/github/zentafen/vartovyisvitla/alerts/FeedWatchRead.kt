/*
 * Reads a channel's newest page, turns each post into an event through the given rule, and passes
 * the events to app.feed.add, returning those it gives back as new. A read where app.feed.seen
 * gives null pages further back first. Any failure is logged and yields an empty list.
 */
package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.Post
import io.github.zentafen.vartovyisvitla.core.parsePosts

import java.time.Duration
import java.time.Instant

internal suspend fun feedWatchRead(
    app: App,
    channel: String,
    rule: (Post) -> FeedEvent?,
): List<FeedEvent> {
    try {
        val firstRun = app.feed.seen(channel) == null
        val posts = parsePosts(FeedWatch.source.page(channel)).toMutableList()
        if (firstRun) {
            // On the first read, page back over the last week; its events are stored but not reported.
            var pages = 1
            val horizon = Instant.now().minus(Duration.ofDays(7))
            // Older pages are inserted at the front, so first() is the oldest post held; pages
            // counts the newest page too, so at most eight pages are read.
            while (pages < 8 && posts.isNotEmpty() && posts.first().at.isAfter(horizon)) {
                val more = parsePosts(FeedWatch.source.page(channel, posts.first().id))
                if (more.isEmpty()) break
                posts.addAll(0, more)
                pages++
            }
            Journal.info("FeedWatch", "$channel: first read, ${posts.size} post(s) on $pages page(s)")
        }
        if (posts.isEmpty()) {
            Journal.warn("FeedWatch", "$channel: no posts on the page - has its layout changed?")
            return emptyList()
        }
        // A rule that throws loses only that post; the others still become events.
        val events = posts.mapNotNull { post ->
            try {
                rule(post)
            } catch (e: Exception) {
                Journal.error("FeedWatch", "$channel/${post.id}: the rule failed", e)
                null
            }
        }
        // The last post is the newest one read, and its id goes along with the events.
        val fresh = app.feed.add(channel, events, posts.last().id)
        Journal.debug("FeedWatch", "$channel: ${posts.size} post(s), ${events.size} event(s), ${fresh.size} new")
        fresh.forEach { Journal.info("FeedWatch", "${it.id}: ${it.kind} ${it.title} (${it.at})") }
        return if (firstRun) emptyList() else fresh
    } catch (e: Exception) {
        Journal.error("FeedWatch", "$channel: cannot be read", e)
        return emptyList()
    }
}
