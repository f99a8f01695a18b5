package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.core.Snapshot
import java.time.LocalDateTime

/** A region's snapshot, the time it was checked, and the error text. */
data class RegionData(
    val snapshot: Snapshot? = null,
    val checkedAt: LocalDateTime? = null,
    val error: String = "",
)
