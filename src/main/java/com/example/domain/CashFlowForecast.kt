/*
 * Holds one computed cash-flow projection over a date range as an immutable value, with money in
 * Long cents and days as epoch days.
 */
package com.example.domain

import com.example.data.model.ForecastHorizon

/**
 * futureDays defaults to an empty list, so callers may leave it out.
 */
data class CashFlowForecast(
    val horizon: ForecastHorizon,
    val startEpochDay: Long,
    val endEpochDay: Long,
    val startingBalanceCents: Long,
    val expectedIncomeCents: Long,
    val incomeEventCount: Int,
    val scheduledBillsCents: Long,
    val billEventCount: Int,
    val projectedVariableSpendCents: Long,
    val seasonalMultiplier: Double,
    val seasonalNote: String,
    val projectedEndBalanceCents: Long,
    val netChangeCents: Long,
    val dailyPoints: List<ForecastDayPoint>,
    val futureDays: List<FutureLedgerDay> = emptyList()
)
