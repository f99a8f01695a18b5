/*
 * Holds feed constants and builds string keys by joining their parts in a fixed order.
 */
package io.github.zentafen.vartovyisvitla.data

private const val TAG = "Feed"

private const val USER_AGENT = "VartovyiSvitla (personal outage schedule viewer)"

private const val KEEP_DAYS = 400L

/**
 * For example, ("r", "t", "2") gives "r|t|2".
 */
fun pickKey(region: String, town: String, queue: String) = "$region|$town|$queue"

/** Source key: "kind/channel/region". */
fun sourceKey(kind: String, channel: String, region: String) = "$kind/$channel/$region"
