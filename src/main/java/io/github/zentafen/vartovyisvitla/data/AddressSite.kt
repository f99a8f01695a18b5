package io.github.zentafen.vartovyisvitla.data

/** The site whose JSON feed (street → building → queue) backs the address search. */
const val ADDRESS_SITE = "https://bezsvitla.com.ua"
/**
 * Derived from ADDRESS_SITE, so it follows any change there.
 */
const val ADDRESS_SITE_KYIV = "$ADDRESS_SITE/kyiv"
/**
 * Host only, kept by hand to match ADDRESS_SITE.
 */
const val ADDRESS_SITE_NAME = "bezsvitla.com.ua"
