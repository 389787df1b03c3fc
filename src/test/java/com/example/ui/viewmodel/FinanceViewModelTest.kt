/*
 * Drives FinanceViewModel directly, without the UI, and observes its screenState through await,
 * which waits until a state meets the predicate and returns it. seed writes to the repository
 * before the model is built, so the model's first states reflect that data. The tests cover
 * finishing onboarding from drafts, locking and unlocking with a stored PIN, and switching between
 * a custom forecast end and a preset horizon.
 */
package com.example.ui.viewmodel

import com.example.AppTest
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.ForecastHorizon
import com.example.data.model.RecurrenceFrequency
import com.example.util.AppDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FinanceViewModelTest : AppTest() {

    @Test
    fun onboardingStoresTheDraftsAndLetsTheUserIn() {
        val model = FinanceViewModel(app)
        // With no onboarded account stored, the model settles on Onboarding.
        model.screenState.await { it == AppScreenState.Onboarding }
        val today = AppDate.todayEpochDay()
        model.completeOnboarding(
            accountName = "Family Checking",
            startingBalanceCents = 250_000L,
            monthlyBudgetCents = 300_000L,
            incomeDrafts = listOf(OnboardingIncomeDraft("Salary", 200_000L, RecurrenceFrequency.MONTHLY, today + 10)),
            billDrafts = listOf(OnboardingBillDraft("Truck loan payment", 40_000L, ExpenseCategory.CAR_PAYMENT,
                RecurrenceFrequency.MONTHLY, today + 5, autoPay = false)),
            loanDrafts = listOf(OnboardingLoanDraft("Truck", "Credit Union", 1_000_000L, 40_000L)),
            optionalPin = "2468"
        )
        // With the PIN stored, the user who set it is let in for this session.
        val data = (model.screenState.await { it is AppScreenState.Ready && it.data.snapshot.account.isPasscodeEnabled } as AppScreenState.Ready).data
        assertEquals("Family Checking", data.snapshot.account.accountName)
        // No transactions exist yet, so the current balance equals the 250_000-cent starting
        // balance.
        assertEquals(250_000L, data.snapshot.currentCheckingBalanceCents)
        assertEquals(300_000L, data.snapshot.account.monthlyBudgetLimitCents)
        val loan = data.loans.single()
        assertEquals("Credit Union", loan.lender)
        // The car-payment bill draft is stored with a loanId pointing at the loan made from the
        // loan draft.
        assertEquals(loan.id, data.recurringBills.single { it.name == "Truck loan payment" }.loanId)
        assertEquals(200_000L, data.recurringBills.single { it.name == "Salary" }.amountCents)
        assertTrue(runBlocking { repository().verifyPasscode("2468") })
    }

    @Test
    fun aStoredPinLocksUntilTheRightPinIsEntered() {
        seed {
            saveCheckingAccount(CheckingAccount(accountName = "Locked", isOnboarded = true))
            setPasscode("1357")
        }
        val model = FinanceViewModel(app)
        model.screenState.await { it == AppScreenState.Locked }
        // A wrong PIN returns false, and the state stays Locked. await { true } just returns the
        // current state.
        assertFalse(runBlocking { model.verifyPin("0000") })
        assertEquals(AppScreenState.Locked, model.screenState.await { true })
        assertTrue(runBlocking { model.verifyPin("1357") })
        model.screenState.await { it is AppScreenState.Ready }
        // lockAppNow takes an unlocked model straight back to Locked.
        model.lockAppNow()
        model.screenState.await { it == AppScreenState.Locked }
    }

    @Test
    fun aPickedDateGivesACustomForecastEndingThere() {
        seed { saveCheckingAccount(CheckingAccount(isOnboarded = true)) }
        val model = FinanceViewModel(app)
        model.screenState.await { it is AppScreenState.Ready }
        val today = AppDate.todayEpochDay()
        model.setCustomForecastDate(today + 45)
        var data = (model.screenState.await { (it as? AppScreenState.Ready)?.data?.customForecast != null } as AppScreenState.Ready).data
        assertEquals(ForecastHorizon.CUSTOM, data.selectedHorizon)
        // The custom forecast ends on exactly the picked day, 45 days ahead.
        assertEquals(today + 45, data.customForecast!!.endEpochDay)
        // A date in the past is moved to tomorrow.
        model.setCustomForecastDate(today - 3)
        data = (model.screenState.await { (it as? AppScreenState.Ready)?.data?.customForecast?.endEpochDay == today + 1 } as AppScreenState.Ready).data
        model.setForecastHorizon(ForecastHorizon.NEXT_WEEK)
        data = (model.screenState.await { (it as? AppScreenState.Ready)?.data?.selectedHorizon == ForecastHorizon.NEXT_WEEK } as AppScreenState.Ready).data
        // Choosing a preset horizon clears the custom forecast.
        assertEquals(null, data.customForecast)
    }
}
