package com.cynotro.alfred.todo

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Minimal local sunset calculator. It computes the sunset itself with the NOAA solar equations,
 * rounded to the minute.
 *
 * The location defaults to Chicago.
 */
object Sunset {
    /**
     * West longitudes are negative.
     */
    const val CHICAGO_LAT = 41.8781
    const val CHICAGO_LON = -87.6298

    /** The timezone the Shabbos card keys off. */
    val SHABBOS_ZONE: ZoneId = ZoneId.of("America/Chicago")

    /**
     * Degrees to radians; the helpers below take degrees.
     */
    private const val RAD = PI / 180.0
    private fun sind(d: Double) = sin(RAD * d)
    private fun cosd(d: Double) = cos(RAD * d)
    private fun tand(d: Double) = tan(RAD * d)

    /** Sunset in UTC minutes after midnight for the Julian day [jd] at ([lat], [lon]). */
    private fun sunsetUtcMinutes(jd: Double, lat: Double, lon: Double): Double {
        // Julian centuries since the J2000.0 epoch (JD 2451545).
        val t = (jd - 2451545) / 36525
        val l0 = (280.46646 + t * (36000.76983 + 0.0003032 * t)) % 360
        val m = 357.52911 + t * (35999.05029 - 0.0001537 * t)
        val e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val c = sind(m) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sind(2 * m) * (0.019993 - 0.000101 * t) + sind(3 * m) * 0.000289
        val lambda = l0 + c - 0.00569 - 0.00478 * sind(125.04 - 1934.136 * t)
        val eps = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60 +
            0.00256 * cosd(125.04 - 1934.136 * t)
        val decl = asin(sind(eps) * sind(lambda)) / RAD
        val y = tand(eps / 2) * tand(eps / 2)
        val eot = 4 * (y * sind(2 * l0) - 2 * e * sind(m) +
            4 * e * y * sind(m) * cosd(2 * l0) - 0.5 * y * y * sind(4 * l0) -
            1.25 * e * e * sind(2 * m)) / RAD
        // 90.833° is the standard zenith for sunset: refraction plus the solar disc. Where the sun
        // does not set or rise that day, the acos argument leaves [-1, 1] and the result is NaN.
        val hourAngle = acos(cosd(90.833) / (cosd(lat) * cosd(decl)) - tand(lat) * tand(decl)) / RAD
        // 720 is solar noon at longitude 0 in UTC minutes, at 4 minutes per degree. Chicago's
        // -87.63° adds about 350.5 minutes.
        return 720 - 4 * (lon - hourAngle) - eot
    }

    /**
     * Sunset instant on [date] at ([lat], [lon]) — defaults to Chicago.
     *
     * NOAA sunset solar equations, evaluated twice: the second pass at the first pass's estimate.
     */
    fun on(date: LocalDate, lat: Double = CHICAGO_LAT, lon: Double = CHICAGO_LON): Instant {
        // Epoch day 0 (1970-01-01) maps to JD 2440587.5, which is midnight UTC.
        val jd = date.toEpochDay() + 2440587.5
        val t1 = sunsetUtcMinutes(jd, lat, lon)             // first pass at the start of the date
        // The estimate in minutes divided by 1440 becomes a day fraction.
        val t2 = sunsetUtcMinutes(jd + t1 / 1440, lat, lon) // refine at the first estimate
        // The result is in UTC, so t2 can pass 1440. For example, t2 = 1410 gives 23:30 UTC on the
        // date itself.
        val millis = date.toEpochDay() * 86_400_000.0 + t2 * 60_000.0
        // Round to the minute — sunset seconds are noise.
        return Instant.ofEpochMilli((millis / 60_000.0).roundToLong() * 60_000)
    }
}
