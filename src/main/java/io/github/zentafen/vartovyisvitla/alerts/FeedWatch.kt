package io.github.zentafen.vartovyisvitla.alerts

private const val TAG = "FeedWatch"

private const val NEWS_HOURS = 3L

private const val SAME_NEWS_MINUTES = 30L

// How many site pages the first read of a town goes back at most.
private const val SITE_PAGES = 40

private const val BACK_PAGES = 15
/**
 * In milliseconds, so 400 is a pause of 0.4 seconds.
 */
private const val BACK_PAUSE_MS = 400L

private const val FIRST_READ_DAYS = 7L

private const val FIRST_READ_PAGES = 8

private const val POWER_SAME_MINUTES = 30L
