/*
 * Tracks labels of currently running tasks under unique ids and publishes them as a StateFlow.
 * doing adds an entry, runs the block, lets the block relabel it, and removes the entry in
 * finally.
 */
package io.github.zentafen.vartovyisvitla

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Status {
    private val next = AtomicInteger()

    private val _tasks = MutableStateFlow<Map<Int, String>>(emptyMap())
    private val tasks: StateFlow<Map<Int, String>> = _tasks
    fun getTasks(): StateFlow<Map<Int, String>> = tasks

    // Lists the task under `what` while block runs; block may relabel it via updateWhat.
    suspend fun <T> doing(
        what: String,
        block: suspend (updateWhat: (String) -> Unit) -> T
    ): T {
        val id = next.incrementAndGet()
        // Compare-and-set retry loop, so concurrent callers don't overwrite each other's entries.
        do {
            val now = _tasks.value
        } while (!_tasks.compareAndSet(now, now + (id to what)))
        try {
            return block {
                do {
                    val now = _tasks.value
                    // Stops once the entry is gone, so a late relabel can't revive a finished
                    // task.
                    if (id !in now) break
                } while (!_tasks.compareAndSet(now, now + (id to it)))
            }
        } finally {
            do {
                val now = _tasks.value
            } while (!_tasks.compareAndSet(now, now - id))
        }
    }
}
