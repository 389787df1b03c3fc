package com.example.domain

/** Income, expense and net totals for one month. */
data class MonthlyCashFlowBar(
    val year: Int,
    val month1Based: Int,
    val label: String,
    val incomeCents: Long,
    val expenseCents: Long,
    val netCents: Long,
    val seasonalMultiplier: Double,
)
