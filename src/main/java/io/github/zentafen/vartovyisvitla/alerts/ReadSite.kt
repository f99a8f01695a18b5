package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.App
import io.github.zentafen.vartovyisvitla.Journal
import io.github.zentafen.vartovyisvitla.core.FeedEvent
import io.github.zentafen.vartovyisvitla.core.KYIV_ZONE
import io.github.zentafen.vartovyisvitla.core.Post
import io.github.zentafen.vartovyisvitla.core.parseSiteNews
import io.github.zentafen.vartovyisvitla.core.siteWaterEvent
import io.github.zentafen.vartovyisvitla.data.Back
import kotlinx.coroutines.delay
import java.time.LocalDate

/**
 * Reads the town's news site and turns its posts into water events. Several
 * pages are read only on the first read of a town, while it has no saved
 * history yet.
 */
internal suspend fun feedWatchReadSite(app: App): List<FeedEvent> {
    val rules = app.feed.rules
    val channel = rules.siteChannel
    return try {
        val pages = mutableListOf<Post>()
        // A channel with no saved back record, or one not marked full, counts as a first read.
        val firstRead = app.feed.back.value[channel]?.full != true
        // Start of the historySince day in Kyiv time; older posts are dropped below.
        val since = LocalDate.parse(rules.historySince).atStartOfDay(KYIV_ZONE).toInstant()
        var page = 1
        do {
            // Page 1 is the bare news address; later pages add ?page=N.
            val url = rules.siteNews + if (page > 1) "?page=$page" else ""
            val newsPage = parseSiteNews(FeedWatch.source.get(url), channel, rules.siteUrl)
            pages += newsPage
            // First read goes back to the start of saved history, but no
            // further than 40 pages. Later reads take only the first page.
            val reachedBack = newsPage.isEmpty() || newsPage.first().at.isBefore(since)
            if (!firstRead || reachedBack || page >= 40) break
            page++
            delay(400L)
        } while (true)
        // Empty only when page 1 parsed to no posts, since an empty page stops the loop.
        if (pages.isEmpty()) {
            Journal.warn("FeedWatch", "$channel: no news on the page - has its layout changed?")
            return emptyList()
        }
        val ordered = pages.filter { !it.at.isBefore(since) }.sortedBy { it.at }
        val events = ordered.mapNotNull { siteWaterEvent(it, rules) }
        // Taken over every page read, even posts before since; pages is non-empty here, so maxOf
        // cannot throw.
        val newest = pages.maxOf { it.id }
        val fresh = app.feed.add(channel, events, newest)
        Journal.debug(
            "FeedWatch",
            "$channel: $page page(s), ${ordered.size} news, ${events.size} event(s), ${fresh.size} new",
        )
        if (firstRead) {
            // Marks the channel as read back to the start of saved history;
            // the first read itself yields no events.
            app.feed.addOld(channel, emptyList(), Back(ordered.firstOrNull()?.id ?: 0L, rules.historySince, true))
            Journal.info("FeedWatch", "$channel: first read, back to ${rules.historySince}")
            emptyList()
        } else {
            fresh
        }
    } catch (e: Exception) {
        // Any failure in fetching or parsing ends this read with no events.
        Journal.error("FeedWatch", "${rules.siteChannel}: cannot be read", e)
        emptyList()
    }
}
