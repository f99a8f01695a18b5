/*
 * Fetches a page by the channel name parsed from url, or by url itself when none is found.
 */
package io.github.zentafen.vartovyisvitla.ui

import io.github.zentafen.vartovyisvitla.core.channelName
import io.github.zentafen.vartovyisvitla.data.FeedSource

suspend fun fetchChannelHtml(url: String): String = FeedSource().page(channelName(url) ?: url)
