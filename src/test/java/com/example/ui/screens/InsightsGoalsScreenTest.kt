/*
 * Exercises the insights tab: savings goals, a category limit and loans are each created through
 * their dialogs, then checked on screen and in the repository. Before launch, openInsights seeds
 * an onboarded account with a $1,000.00 starting balance, so the balance arithmetic starts from a
 * known number. Taps use the semantics click action. Before tapping, click scrolls insights_list
 * to the tag, because the list composes only the rows that fit. After a delete, waitGone polls
 * until the item's tag has left the unmerged tree.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.AppUiTest
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InsightsGoalsScreenTest : AppUiTest() {

    private fun openInsights() {
        seed { saveCheckingAccount(CheckingAccount(accountName = "Everyday", startingBalanceCents = 100_000L, isOnboarded = true)) }
        launchApp()
        waitForText("Everyday")
        tap("nav_insights")
        waitForText("Savings Goals")
    }

    // Taps go through the node's click action: the status snackbar may cover the small screen's bottom.
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    private fun click(tag: String) {
        compose.onNodeWithTag("insights_list").performScrollToNode(hasTestTag(tag))
        tap(tag)
    }

    /**
     * performTextReplacement swaps out whatever the field already holds, so typed values never
     * append to prefilled text.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    private fun waitGone(tag: String) = eventually {
        // The search uses the unmerged tree, so a tag inside a merged card row is still found.
        compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun aGoalIsAddedContributedToFromCheckingAndDeleted() {
        openInsights()
        click("add_goal_button")
        type("goal_title_input", "Vacation")
        type("goal_target_input", "1000")
        type("goal_saved_input", "100")
        tap("save_goal_button")
        waitForText("$100.00 of $1,000.00")
        // A $100.00 saving against a $1,000.00 target shows as 10%.
        compose.onNodeWithText("10%", useUnmergedTree = true).assertExists()

        val id = repository().goals.now().single().id
        click("contribute_goal_$id")
        type("contribution_amount_input", "50")
        // With the deduct switch on, the $50.00 contribution also leaves checking. That takes the
        // $1,000.00 starting balance down to the $950.00 the dashboard shows.
        tap("contribution_deduct_switch")
        tap("confirm_contribution_button")
        waitForText("$150.00 of $1,000.00")
        tap("nav_dashboard")
        waitForTag("checking_balance")
        compose.onNodeWithTag("checking_balance").assertTextEquals("$950.00")

        tap("nav_insights")
        click("delete_goal_$id")
        waitGone("delete_goal_$id")
        assertTrue(repository().goals.now().isEmpty())
    }

    @Test
    fun aZeroContributionOrPaymentChangesNothing() {
        seed {
            saveGoal(FinancialGoalEntity(title = "Car Fund", targetAmountCents = 500_000L, currentSavedCents = 20_000L,
                targetEpochDay = AppDate.todayEpochDay() + 300))
            saveLoan(LoanEntity(name = "Truck", startingBalanceCents = 1_000_000L, monthlyPaymentCents = 40_000L))
        }
        openInsights()
        val goal = repository().goals.now().single()
        click("contribute_goal_${goal.id}")
        type("contribution_amount_input", "0")
        tap("contribution_deduct_switch")
        tap("confirm_contribution_button")
        val loan = repository().loans.now().single()
        click("pay_loan_${loan.id}")
        type("loan_payment_amount_input", "0")
        tap("confirm_loan_payment_button")
        // No change is expected here, so nothing can be polled for. waitForIdle lets any queued
        // save run before the checks.
        compose.waitForIdle()

        assertEquals(20_000L, repository().goals.now().single().currentSavedCents)
        assertTrue(repository().transactions.now().isEmpty())
        compose.onNodeWithTag("loan_remaining_${loan.id}", useUnmergedTree = true).assertTextEquals("$10,000.00")
    }

    @Test
    fun aCategoryLimitShowsInTheBreakdown() {
        openInsights()
        click("set_budget_button")
        // The category is picked by its visible label. The limit typed as 250 is stored as 25_000
        // cents.
        compose.onNodeWithText("Groceries").performSemanticsAction(SemanticsActions.OnClick)
        type("budget_limit_input", "250")
        tap("save_budget_button")
        waitForText("limit $250.00")
        assertEquals(25_000L, repository().categoryBudgets.now().single { it.category == ExpenseCategory.GROCERIES }.monthlyLimitCents)
    }

    @Test
    fun aLoanWithItsMonthlyBillIsListedPaidAndDeleted() {
        openInsights()
        click("add_loan_button")
        type("loan_name_input", "Car Loan")
        type("loan_lender_input", "Metro Bank")
        type("loan_balance_input", "5000")
        type("loan_payment_input", "250")
        // With the bill switch on, saving the loan also stores a recurring bill whose loanId
        // points at the loan.
        tap("loan_bill_switch")
        tap("save_loan_button")
        // The view model saves on the main looper, which runs only when idled.
        eventually { repository().recurringBills.now().isNotEmpty() }
        val loan = repository().loans.now().single()
        assertEquals(loan.id, repository().recurringBills.now().single().loanId)
        click("pay_loan_${loan.id}")
        // The payment dialog prefills the loan's $250.00 monthly payment. Confirming it unchanged
        // takes $5,000.00 down to $4,750.00.
        waitForText("Next payment $250.00")
        tap("confirm_loan_payment_button")
        eventually {
            // Matching the tag and the new text together waits for the recomposed value, not just
            // the node.
            compose.onAllNodes(hasTestTag("loan_remaining_${loan.id}") and hasText("$4,750.00"), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }

        click("delete_loan_${loan.id}")
        waitGone("delete_loan_${loan.id}")
        assertTrue(repository().loans.now().isEmpty())
    }
}
