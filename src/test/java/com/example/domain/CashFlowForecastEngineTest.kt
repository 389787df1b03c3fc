/*
 * Checks the forecast engine's plain calculations on hand-built entities with a fixed today of
 * March 10, 2026, so every expected figure can be worked out by hand. One test passes a small
 * ledger through buildSnapshot and checks the balance, the month-to-date totals and three forecast
 * horizons. The other checks which payments computeLoanSummaries counts toward a loan, and how
 * findMatchingLoanId picks a loan from an entry title.
 */
package com.example.domain

import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Test

class CashFlowForecastEngineTest {
    private val today = AppDate.of(2026, 3, 10)

    /**
     * Builds a transaction whose category is always OTHER; only the title, amount, type, day and
     * optional loan link vary between the tests.
     */
    private fun tx(title: String, cents: Long, type: TransactionType, day: Long, loanId: Long? = null) =
        TransactionEntity(title = title, amountCents = cents, type = type, category = ExpenseCategory.OTHER, dateEpochDay = day, loanId = loanId)

    @Test
    fun snapshotOfASmallLedger() {
        val rent = RecurringBillEntity(id = 1, name = "Rent", amountCents = 30_000L, type = TransactionType.EXPENSE,
            category = ExpenseCategory.RENT_HOUSING, frequency = RecurrenceFrequency.MONTHLY, nextDueEpochDay = AppDate.of(2026, 3, 20))
        val snapshot = CashFlowForecastEngine.buildSnapshot(
            account = CheckingAccount(startingBalanceCents = 100_000L, isOnboarded = true),
            transactions = listOf(
                tx("Pay", 50_000L, TransactionType.INCOME, today - 2),
                tx("Food", 20_000L, TransactionType.EXPENSE, today - 1),
                tx("Planned", 5_000L, TransactionType.EXPENSE, today + 3),
                tx("Last month", 9_000L, TransactionType.EXPENSE, AppDate.of(2026, 2, 27)),
            ),
            recurringBills = listOf(rent),
            goals = emptyList(),
            categoryBudgets = emptyList(),
            today = today,
        )
        // The balance counts entries up to today, including last month's: 100,000 + 50,000 -
        // 20,000 - 9,000 = 121,000. The planned entry three days ahead is left out.
        assertEquals(121_000L, snapshot.currentCheckingBalanceCents)
        assertEquals(50_000L, snapshot.monthToDateIncomeCents)
        // Month-to-date expense takes March entries even when they are still ahead, so 20,000 +
        // 5,000 = 25,000. The February 27 entry is excluded.
        assertEquals(25_000L, snapshot.monthToDateExpenseCents)
        assertEquals(25_000L, snapshot.monthNetCashFlowCents)
        assertEquals(AppDate.of(2026, 4, 1), snapshot.firstOfNextMonthEpochDay)
        assertEquals(AppDate.of(2026, 4, 1), snapshot.firstOfNextMonthForecast.endEpochDay)
        // From 121,000, the forecast to April 1 subtracts the planned 5,000 and the March 20 rent
        // of 30,000, giving 86,000. The event count of 2 matches those two events.
        assertEquals(86_000L, snapshot.firstOfNextMonthForecast.projectedEndBalanceCents)
        assertEquals(2, snapshot.firstOfNextMonthForecast.billEventCount)
        // Three months out (to June 10) the rent has fallen due on March 20, April 20 and May 20.
        assertEquals(26_000L, snapshot.threeMonthsForecast.projectedEndBalanceCents)
        assertEquals(today + 7, snapshot.weeklyForecast.endEpochDay)
    }

    @Test
    fun loanPaymentsMatchByLinkOrByTitleAndLowerTheBalance() {
        val loan = LoanEntity(id = 7, name = "Boat Loan", startingBalanceCents = 100_000L, createdAtEpochDay = today - 30)
        val summary = CashFlowForecastEngine.computeLoanSummaries(
            loans = listOf(loan),
            transactions = listOf(
                tx("Boat autopay", 10_000L, TransactionType.EXPENSE, today - 5),
                tx("Anything", 5_000L, TransactionType.EXPENSE, today - 60, loanId = 7),
                tx("Boat loan", 4_000L, TransactionType.EXPENSE, today - 40),
                tx("Boat loan", 3_000L, TransactionType.EXPENSE, today + 5),
            ),
            recurringBills = emptyList(),
            today = today,
        ).single()
        // The linked 5,000 counts even though it is dated before the loan was created, and the
        // 10,000 counts by its title. The title matches from 40 days back and 5 days ahead do not
        // count, so 100,000 - 15,000 leaves 85,000.
        assertEquals(15_000L, summary.totalPaidCents)
        assertEquals(85_000L, summary.remainingBalanceCents)
        assertEquals(7L, CashFlowForecastEngine.findMatchingLoanId(entryTitle = "Boat payment", loans = listOf(loan)))
        // A title that names an inactive loan finds no match.
        assertEquals(null, CashFlowForecastEngine.findMatchingLoanId(entryTitle = "Boat", loans = listOf(loan.copy(isActive = false))))
        // The title 'Bus' does not match 'Business Loan': a prefix of a word is not enough.
        assertEquals(null, CashFlowForecastEngine.findMatchingLoanId(entryTitle = "Bus", loans = listOf(loan.copy(name = "Business Loan"))))
    }
}
