package io.github.zentafen.vartovyisvitla.alerts

import io.github.zentafen.vartovyisvitla.core.FeedEvent

/** Places an emergency event names within the region and its raions. */
private class SyncEmergenciesActive(
    private val region: String,
    private val raions: List<String>,
) : (FeedEvent) -> Set<String> {
    /**
     * Places come from FeedWatch.placesOf, with region and raions fixed when this is built.
     */
    override fun invoke(event: FeedEvent): Set<String> =
        FeedWatch.placesOf(region, raions, event)
}
