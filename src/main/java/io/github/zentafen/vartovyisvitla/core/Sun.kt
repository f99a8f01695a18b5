package io.github.zentafen.vartovyisvitla.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

// Сходи/заходи сонця у заданій зоні на основі зеніту (NOAA).
// Без зовнішніх API — працює офлайн.

private const val LATITUDE = 50.45

/**
 * Довгота стандартного пояса у градусах (UTC+3 → 45°).
 */
private fun longitudeOf(zone: ZoneId): Double =
    zone.rules.getStandardOffset(Instant.now()).totalSeconds / 3600.0 * 15.0

/**
 * Схід і захід сонця для дати у поясі [zone] — (схід, захід);
 * null, якщо сонце цього дня не сходить або не заходить.
 */
fun sunTimes(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Pair<LocalDateTime, LocalDateTime>? {
    val n = day.dayOfYear
    // Fractional year in radians; the 365 divisor ignores leap years.
    val gamma = 2 * Math.PI / 365.0 * (n - 1)
    val eqtime = 229.18 * (0.000075 +
        0.001868 * cos(gamma) - 0.032077 * sin(gamma) -
        0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
    val decl = 0.006918 -
        0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
        0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) -
        0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
    val latRad = Math.toRadians(LATITUDE)
    // 90.833° adds refraction and the solar disc radius to the horizon.
    val zenith = Math.toRadians(90.833)
    // |cosH| > 1 — полярна ніч/день
    val cosH = cos(zenith) / (cos(latRad) * cos(decl)) - tan(latRad) * tan(decl)
    if (cosH < -1 || cosH > 1) return null
    val hourAngle = Math.toDegrees(acos(cosH))
    // Uses the zone's standard offset at the current moment and ignores DST: UTC+2 gives 30°.
    val lon = longitudeOf(zone)
    // Values below 0 or above 1440 minutes move into a neighbouring date.
    fun at(minutesUtc: Double): LocalDateTime =
        day.atStartOfDay().plusSeconds((minutesUtc * 60).toLong())
            .atOffset(java.time.ZoneOffset.UTC)
            .atZoneSameInstant(zone).toLocalDateTime()
    // Minutes after UTC midnight: 720 is noon at 0°, minus 4 minutes per degree east. E.g. lon 30,
    // eqtime 0, hourAngle 60 gives 360, which is 06:00 UTC.
    val sunrise = at(720 - 4 * lon - eqtime - 4 * hourAngle)
    val sunset = at(720 - 4 * lon - eqtime + 4 * hourAngle)
    return sunrise to sunset
}

/**
 * Чи зараз між сходом і заходом сонця; якщо сходу/заходу немає — вважаємо, що день.
 */
fun isDaylight(zone: ZoneId = ZoneId.systemDefault()): Boolean {
    val now = java.time.LocalDateTime.now(zone)
    val (sunrise, sunset) = sunTimes(now.toLocalDate(), zone) ?: return true
    // Sunrise counts as daylight, while sunset already counts as night.
    return !now.isBefore(sunrise) && now.isBefore(sunset)
}

/**
 * Найближчий схід або захід сонця в майбутньому (шукаємо в межах трьох днів),
 * інакше — момент через 12 годин.
 */
fun nextSunTurn(zone: ZoneId = ZoneId.systemDefault()): Instant {
    val now = java.time.LocalDateTime.now(zone)
    for (add in 0L..2L) {
        val day = now.toLocalDate().plusDays(add)
        val (sunrise, sunset) = sunTimes(day, zone) ?: continue
        if (sunrise.isAfter(now)) return sunrise.atZone(zone).toInstant()
        if (sunset.isAfter(now)) return sunset.atZone(zone).toInstant()
    }
    return java.time.Instant.now().plusSeconds(12 * 3600) // аварійний fallback
}
