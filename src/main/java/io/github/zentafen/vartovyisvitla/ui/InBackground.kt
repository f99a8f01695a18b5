package io.github.zentafen.vartovyisvitla.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] off the main thread and returns once it is done. */
suspend fun <T> inBackground(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
