package io.github.zentafen.vartovyisvitla.ui

/**
 * The state of the Telegram bot check: whether a check is running, its error,
 * the chat title, the queue and where it came from, the last power line, and
 * whether the bot may write power to the chat ([writesPower]).
 */
data class BotCheck(
    val busy: Boolean = false,
    val error: String = "",
    val title: String = "",
    val queue: String = "",
    val queueFrom: String = "",
    val lastPower: String = "",
    val writesPower: Boolean = true,
)
