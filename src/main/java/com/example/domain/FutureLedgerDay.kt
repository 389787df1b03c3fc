package com.example.domain

/** One calendar day in the projected ledger, with net change and events. */
data class FutureLedgerDay(
    val epochDay: Long,
    val startingBalanceCents: Long,
    val endingBalanceCents: Long,
    val netDeltaCents: Long,
    val events: List<FutureLedgerEvent>,
)
