package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.core.channelName
import io.github.zentafen.vartovyisvitla.data.FeedSource

/**
 * Same body as fetchChannelHtml: each call builds its own FeedSource.
 */
suspend fun fetchFeedChannelHtml(url: String): String = FeedSource().page(channelName(url) ?: url)
