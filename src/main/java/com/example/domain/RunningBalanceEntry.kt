/*
 * Holds a checking balance in cents before and after one entry.
 */
package com.example.domain

data class RunningBalanceEntry(
    val balanceBeforeCents: Long,
    val balanceAfterCents: Long,
)
