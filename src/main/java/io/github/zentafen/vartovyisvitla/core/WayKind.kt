package io.github.zentafen.vartovyisvitla.core

/**
 * The four kinds a Way can be: phone, Telegram, mail or site.
 */
enum class WayKind { PHONE, TELEGRAM, MAIL, SITE }
