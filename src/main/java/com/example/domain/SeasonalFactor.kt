/*
 * Pairs a calendar month with a spending multiplier and its reason.
 */
package com.example.domain

data class SeasonalFactor(
    val month1Based: Int,
    val multiplier: Double,
    val reason: String,
)
