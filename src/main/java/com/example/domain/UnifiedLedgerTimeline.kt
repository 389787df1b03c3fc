package com.example.domain

data class UnifiedLedgerTimeline(
    val startEpochDay: Long,
    val endEpochDay: Long,
    val currentCheckingBalanceCents: Long,
    val projectedEndBalanceCents: Long,
    val entriesNewestFirst: List<UnifiedLedgerEntry>,
) {
    fun projectedBalanceOn(targetEpochDay: Long, startingBalanceCents: Long): Long {
        // Entries are newest first, so the first one on or before the target day carries its balance.
        val at = entriesNewestFirst.firstOrNull { it.dateEpochDay <= targetEpochDay }
        // If the list is empty or every entry falls after targetEpochDay, startingBalanceCents is
        // returned unchanged.
        return at?.balanceAfterCents ?: startingBalanceCents
    }
}
