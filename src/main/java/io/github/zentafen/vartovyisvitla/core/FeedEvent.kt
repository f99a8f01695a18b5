package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * Одна подія зі стрічки каналу.
 */
@Serializable
data class FeedEvent(
    /** "channel/номер". */
    val id: String,
    val kind: FeedKind,
    val at: String,
    val title: String,
    val text: String,
    val link: String,
    val regions: List<String> = emptyList(),
    val place: String = "",
    val detail: String = "",
    val minutes: Int = 0,
    val void: Boolean = false,
) {
    /** канал — частина `id` до першого слеша. */
    val channel: String get() = id.substringBefore('/')

    /** EMERGENCY_ON / EMERGENCY_OFF. */
    val isEmergency: Boolean
        get() = kind == FeedKind.EMERGENCY_ON || kind == FeedKind.EMERGENCY_OFF

    /** Номер допису в каналі — частина `id` після слеша, 0, якщо це не число. */
    val number: Long get() = id.substringAfter('/').toLongOrNull() ?: 0L
}
