package io.github.zentafen.vartovyisvitla.core

import java.time.LocalDateTime

/** Emergency spans split into fresh and aged parts. */
class EmergencySpans(val fresh: List<Pair<LocalDateTime, LocalDateTime>>, val aged: List<Pair<LocalDateTime, LocalDateTime>>)
