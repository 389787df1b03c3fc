/*
 * Checks the ledger tab's running-balance timeline, built over seeded transactions and recurring
 * bills. Each test seeds a $1,000.00 starting balance, launches the app and opens the ledger. It
 * then waits for rows whose balance text follows from the seeded amounts. The first test changes
 * the horizon, the type filter and a custom end date, and deletes a row. The second follows a
 * weekly bill whose due day has already passed.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.AppUiTest
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough that every row of the lazy list is laid out.
@Config(qualifiers = "h1000dp")
class LedgerScreenTest : AppUiTest() {

    private fun gone(text: String) = eventually {
        // substring = true matters because titles appear inside longer row texts. The poll ends
        // only once recomposition has removed every match.
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun theLedgerShowsRunningBalancesFiltersByTypeAndHorizonAndDeletes() {
        val today = AppDate.todayEpochDay()
        seed {
            saveCheckingAccount(CheckingAccount(startingBalanceCents = 100_000L, isOnboarded = true))
            saveTransaction(TransactionEntity(title = "Coffee Beans", amountCents = 2_500L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.GROCERIES, dateEpochDay = today - 1))
            saveTransaction(TransactionEntity(title = "Refund Check", amountCents = 4_000L, type = TransactionType.INCOME,
                category = ExpenseCategory.SIDE_INCOME, dateEpochDay = today + 20))
        }
        launchApp()
        waitForTag("nav_ledger")
        compose.onNodeWithTag("nav_ledger").performClick()
        // The logged expense with the balance before and after it; the future income within a month.
        waitForText("Balance $1,000.00 → $975.00", timeoutMs = 30_000)
        waitForText("Balance $975.00 → $1,015.00")

        compose.onNodeWithTag("ledger_horizon_seven_days").performClick()
        // A seven-day horizon ends before the refund, which falls 20 days ahead.
        gone("Refund Check")
        // Custom End: a day typed into the picker's text mode becomes the end of the timeline.
        compose.onNodeWithTag("ledger_horizon_custom").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        val end = today + 25
        compose.onNode(hasSetTextAction())
            .performTextReplacement("%02d%02d%04d".format(AppDate.monthOf(end), AppDate.dayOfMonthOf(end), AppDate.yearOf(end)))
        compose.onNodeWithTag("date_picker_confirm").performClick()
        waitForText("Running balance through ${AppDate.formatFull(end)}")
        // The end date, 25 days ahead, brings back the refund dated 20 days ahead.
        waitForText("Refund Check")

        compose.onNodeWithTag("ledger_filter_expenses").performClick()
        gone("Refund Check")
        compose.onNodeWithText("Coffee Beans").assertExists()
        compose.onNodeWithTag("ledger_filter_income").performClick()
        gone("Coffee Beans")
        compose.onNodeWithTag("ledger_filter_all").performClick()
        waitForText("Coffee Beans")

        compose.onNodeWithContentDescription("Delete Coffee Beans").performClick()
        gone("Coffee Beans")
        // Deleting the row removes it from the repository, not only from the screen, so only the
        // refund is left.
        assertEquals(listOf("Refund Check"), repository().transactions.now().map { it.title })
    }

    @Test
    fun aWeeklyBillMissedSixDaysAgoShowsItsMissedAndNextPaymentsTomorrow() {
        val today = AppDate.todayEpochDay()
        seed {
            saveCheckingAccount(CheckingAccount(startingBalanceCents = 100_000L, isOnboarded = true))
            saveRecurringBill(RecurringBillEntity(name = "Gym", amountCents = 1_000L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.HEALTH, frequency = RecurrenceFrequency.WEEKLY, nextDueEpochDay = today - 6))
        }
        launchApp()
        waitForTag("nav_ledger")
        compose.onNodeWithTag("nav_ledger").performClick()
        // The missed payment and this week's both fall tomorrow, each in its own row.
        eventually(30_000) { compose.onAllNodes(hasText("Upcoming • Tomorrow", substring = true), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
        // The two $10.00 gym payments take the balance from $1,000.00 down to $980.00.
        waitForText("Bal $980.00")
    }
}
