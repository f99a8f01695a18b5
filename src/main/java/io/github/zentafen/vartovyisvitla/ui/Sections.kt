package io.github.zentafen.vartovyisvitla.ui

/*
 * Ids of the settings pages. A top page has a plain name ("alerts", "lab", "contacts",
 * "background"); the pages under the sources page carry "lab/" in front, so the parent of a page
 * is what stands before its first slash.
 */

/** The page of a town's channels in [region]: "lab/town/<region>/<town>". */
fun townSection(region: String, town: String): String = "lab/town/$region/$town"

/** The page that adds a town to [region]: "lab/add/<region>". */
fun addTownSection(region: String): String = "lab/add/$region"

/** The page one level up, where Back goes from [section]; "" for a top page. */
fun parentSection(section: String): String = section.substringBefore('/', "")
