package com.example.data.model

data class CheckingAccount(
    val accountName: String = "Primary Checking",
    val startingBalanceCents: Long = 0L,
    val steadyIncomeAmountCents: Long = 0L,
    val incomeFrequency: RecurrenceFrequency = RecurrenceFrequency.WEEKLY,
    val monthlyIncomeEstimateCents: Long = 0L,
    val monthlyBudgetLimitCents: Long = 0L,
    val notificationsEnabled: Boolean = true,
    val isPasscodeEnabled: Boolean = false,
    val isOnboarded: Boolean = false
) {
    companion object {
        /**
         * Normalizes any income frequency into a monthly cash-flow equivalent.
         * - WEEKLY: amount * 52 weeks / 12 months
         * - BIWEEKLY: amount * 26 biweekly periods / 12 months
         * - MONTHLY: amount * 12 months / 12 months
         * - YEARLY: amount * 1 year / 12 months
         */
        fun monthlyEquivalentCents(amountCents: Long, frequency: RecurrenceFrequency): Long {
            return when (frequency) {
                // Multiplies before dividing so only the final result is truncated: 1,000 cents
                // weekly gives 52,000 / 12 = 4,333, dropping the fraction.
                RecurrenceFrequency.WEEKLY -> (amountCents * 52L) / 12L
                RecurrenceFrequency.BIWEEKLY -> (amountCents * 26L) / 12L
                RecurrenceFrequency.MONTHLY -> amountCents
                // Long division truncates toward zero, so 1,000 cents yearly gives 83.
                RecurrenceFrequency.YEARLY -> amountCents / 12L
            }
        }
    }
}
