/*
 * Holds one day of a balance forecast; the event label may be null.
 */
package com.example.domain

data class ForecastDayPoint(
    val epochDay: Long,
    val projectedBalanceCents: Long,
    val scheduledDeltaCents: Long,
    val scheduledEventLabel: String? = null
)
