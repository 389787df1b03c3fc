/*
 * Walks the onboarding wizard and the PIN lock screen through the UI, then reads the repository to
 * see what was stored. node scrolls each tagged control into view before it is typed into or
 * clicked. next moves the wizard forward one step. The steps come in a fixed order: account,
 * income, bills, loans and PIN. waitForDashboard polls until a checking_balance node exists. The
 * tests cover a full run, a run with skipped or abandoned entries, the sample-data shortcut and
 * unlocking with a stored PIN.
 */
package com.example.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.AppUiTest
import com.example.data.model.CheckingAccount
import com.example.data.model.RecurrenceFrequency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingAndLockTest : AppUiTest() {

    private fun node(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag).performScrollTo()
    private fun type(tag: String, text: String) = node(tag).performTextInput(text)
    private fun next() = node("onboarding_next_button").performClick()
    private fun waitForDashboard() = eventually {
        compose.onAllNodes(hasTestTag("checking_balance")).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theWizardStoresEverythingTypedAndOpensTheDashboard() {
        launchApp()
        waitForText("Get Started")
        node("onboarding_start_button").performClick()
        type("onboarding_account_name_input", "Family Checking")
        // The comma-grouped "2,500" is accepted. It later shows as a $2,500.00 balance.
        type("onboarding_starting_balance_input", "2,500")
        // The 3000 typed as the budget cap is stored as 300_000 cents.
        type("onboarding_budget_cap_input", "3000")
        next()
        type("onboarding_income_name_input", "Salary")
        type("onboarding_income_amount_input", "2000")
        compose.onNodeWithText("Monthly").performScrollTo().performClick()
        node("onboarding_save_income_button").performClick()
        next()
        type("onboarding_bill_name_input", "Electricity")
        type("onboarding_bill_payee_input", "Duke Energy")
        // "145.50" keeps its cents and is stored as 14_550.
        type("onboarding_bill_amount_input", "145.50")
        node("onboarding_add_bill_button").performClick()
        next()
        node("onboarding_has_loans_chip").performClick()
        type("onboarding_loan_name_input", "Truck")
        type("onboarding_loan_lender_input", "Credit Union")
        type("onboarding_loan_owed_input", "10000")
        // The 10000 owed and the 400 monthly become 1_000_000 and 40_000 cents.
        type("onboarding_loan_monthly_input", "400")
        node("onboarding_add_loan_button").performClick()
        next()
        type("onboarding_pin_input", "2468")
        node("onboarding_finish_button").performClick()

        // The user who set the PIN is let straight in: the Dashboard shows the new account.
        waitForDashboard()
        compose.onNodeWithTag("checking_balance").assertTextEquals("$2,500.00")
        waitForText("Family Checking")
        // The PIN is stored last, after the account, incomes, loans and bills.
        eventually { seed { verifyPasscode("2468") } }
        val repo = repository()
        val account = repo.checkingAccount.now()
        assertEquals(300_000L, account.monthlyBudgetLimitCents)
        assertTrue(account.isPasscodeEnabled)
        val income = repo.recurringBills.now().single { it.name == "Salary" }
        // Pairing the amount with the frequency checks both in one assertion: 2000 dollars is
        // 200_000 cents, and the frequency is MONTHLY.
        assertEquals(200_000L to RecurrenceFrequency.MONTHLY, income.amountCents to income.frequency)
        val bill = repo.recurringBills.now().single { it.name == "Electricity" }
        assertEquals(14_550L to "Duke Energy", bill.amountCents to bill.payee)
        val loan = repo.loans.now().single()
        assertEquals(listOf("Truck", "Credit Union", 1_000_000L, 40_000L),
            listOf(loan.name, loan.lender, loan.startingBalanceCents, loan.monthlyPaymentCents))
    }

    @Test
    fun anUnsavedFormStillCountsButNoLoansAndAShortPinAreDropped() {
        launchApp()
        waitForText("Get Started")
        node("onboarding_start_button").performClick()
        // The account step is passed with nothing typed.
        next()
        // Typed but never saved with its button.
        type("onboarding_income_name_input", "Tips")
        type("onboarding_income_amount_input", "80")
        next()
        // This call and the one before it pass the bills step untouched.
        next()
        node("onboarding_has_loans_chip").performClick()
        type("onboarding_loan_name_input", "Card")
        type("onboarding_loan_owed_input", "900")
        node("onboarding_add_loan_button").performClick()
        // Picking "No loans right now" after adding a loan discards it, so no loan is stored.
        compose.onNodeWithText("No loans right now").performScrollTo().performClick()
        next()
        // A three-digit PIN is one digit short. Finishing still works, but no passcode is enabled.
        type("onboarding_pin_input", "123")
        node("onboarding_finish_button").performClick()

        waitForDashboard()
        val repo = repository()
        // The income that was typed but never saved is still stored: 80 dollars as 8_000 cents.
        assertEquals(8_000L, repo.recurringBills.now().single { it.name == "Tips" }.amountCents)
        assertTrue(repo.loans.now().isEmpty())
        assertFalse(repo.checkingAccount.now().isPasscodeEnabled)
    }

    @Test
    fun theSampleDataButtonLoadsTheDemoPortfolio() {
        launchApp()
        waitForText("Get Started")
        node("onboarding_sample_data_button").performClick()
        // The sample-data button skips every wizard step and lands on the dashboard with a filled
        // repository.
        waitForText("Demo loaded")
        compose.onNodeWithTag("checking_balance").assertExists()
        val repo = repository()
        assertEquals("Primary Checking", repo.checkingAccount.now().accountName)
        assertEquals(3, repo.goals.now().size)
        assertEquals("Honda Financial", repo.loans.now().single().lender)
        assertTrue(repo.transactions.now().isNotEmpty())
    }

    @Test
    fun aSetPinLocksTheAppUntilTheRightPinIsTyped() {
        seed {
            saveCheckingAccount(CheckingAccount(accountName = "Locked Ledger", isOnboarded = true))
            // A passcode seeded before launch makes the app open on the lock screen, not the
            // dashboard.
            setPasscode("1357")
        }
        launchApp()
        waitForText("Enter your 4-digit PIN")
        compose.onNodeWithTag("passcode_input").performTextInput("0000")
        waitForText("Incorrect PIN")
        // The wrong entry was cleared, so these four digits are checked on their own.
        compose.onNodeWithTag("passcode_input").performTextInput("1357")
        waitForText("Locked Ledger")
        compose.onNodeWithTag("checking_balance").assertExists()
    }
}
