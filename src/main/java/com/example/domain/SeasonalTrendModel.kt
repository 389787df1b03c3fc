/*
 * Maps each calendar month to a fixed seasonal spending multiplier with a short reason, and
 * forMonth builds a neutral factor for any month the map lacks.
 */
package com.example.domain

/**
 * Seasonal spending multipliers for calendar months [1..12].
 * Months without an entry fall back to a neutral 1.0 baseline.
 */
object SeasonalTrendModel {
    /**
     * Each key matches the month number stored in its factor, so a lookup returns a factor whose
     * month1Based equals the requested month.
     */
    private val factors: Map<Int, SeasonalFactor> = mapOf(
        1 to SeasonalFactor(1, 0.90, "Jan post-holiday spending dip"),
        2 to SeasonalFactor(2, 0.94, "Feb shorter-month baseline"),
        3 to SeasonalFactor(3, 0.98, "Mar spring transition"),
        4 to SeasonalFactor(4, 1.02, "Apr tax & spring upkeep"),
        5 to SeasonalFactor(5, 1.03, "May early travel & dining"),
        6 to SeasonalFactor(6, 1.07, "Jun summer cooling & outings"),
        7 to SeasonalFactor(7, 1.09, "Jul peak summer energy & travel"),
        8 to SeasonalFactor(8, 1.08, "Aug late-summer & supplies"),
        9 to SeasonalFactor(9, 0.99, "Sep autumn routine normalization"),
        10 to SeasonalFactor(10, 1.02, "Oct fall utilities & prep"),
        11 to SeasonalFactor(11, 1.12, "Nov holiday prep & heating uptick"),
        12 to SeasonalFactor(12, 1.18, "Dec peak holiday & winter utilities"),
    )

    /**
     * Nothing checks the range, so a month such as 0 or 13 gets multiplier 1.0 and keeps the month
     * number that was passed in.
     */
    fun forMonth(month1Based: Int): SeasonalFactor = factors[month1Based] ?: SeasonalFactor(
        month1Based = month1Based,
        multiplier = 1.0,
        reason = "Standard baseline",
    )
}
