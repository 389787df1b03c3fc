/*
 * Finishes onboarding in a single suspend call: it saves the checking account, records income and
 * bill drafts as recurring entries, saves loans, runs due autopay items and then stores the PIN.
 * Order matters here. Loans are saved before bills so each bill can be linked to a stored loan id.
 * Autopay runs only after every recurring entry exists.
 */
package com.example.ui.viewmodel

import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.domain.CashFlowForecastEngine
import com.example.util.AppDate
import kotlinx.coroutines.flow.update

class FinanceViewModelCompleteOnboarding internal constructor(
    private val viewModel: FinanceViewModel,
    private val incomeDrafts: List<OnboardingIncomeDraft>,
    private val accountName: String,
    private val startingBalanceCents: Long,
    private val monthlyBudgetCents: Long,
    private val optionalPin: String?,
    private val loanDrafts: List<OnboardingLoanDraft>,
    private val billDrafts: List<OnboardingBillDraft>
) {
    suspend operator fun invoke() {
        val repo = viewModel.repository
        // Only the first income draft fills the account's steady income fields. With an empty list
        // this is null, so the amount becomes 0 and the frequency becomes WEEKLY.
        val primaryIncome = incomeDrafts.firstOrNull()

        // The monthly estimate sums every income draft, not just the first one. An empty list
        // gives 0.
        val monthlyIncomeEquivalent = incomeDrafts.sumOf {
            CheckingAccount.monthlyEquivalentCents(it.amountCents, it.frequency)
        }

        // A blank name falls back to "Primary Checking". The passcode flag needs a non-blank PIN
        // of exactly four characters, which is the same test the final step uses before storing
        // it.
        repo.saveCheckingAccount(
            CheckingAccount(
                accountName = if (accountName.isBlank()) "Primary Checking" else accountName,
                startingBalanceCents = startingBalanceCents,
                steadyIncomeAmountCents = primaryIncome?.amountCents ?: 0L,
                incomeFrequency = primaryIncome?.frequency ?: RecurrenceFrequency.WEEKLY,
                monthlyIncomeEstimateCents = monthlyIncomeEquivalent,
                monthlyBudgetLimitCents = monthlyBudgetCents,
                isPasscodeEnabled = !optionalPin.isNullOrBlank() && optionalPin.length == 4,
                isOnboarded = true
            )
        )

        // Drafts with zero or negative amounts are skipped. A blank or whitespace-only name
        // becomes the frequency label followed by " Paycheck".
        incomeDrafts.forEach { income ->
            if (income.amountCents > 0L) {
                repo.saveRecurringBill(
                    RecurringBillEntity(
                        0L,
                        income.name.trim().ifBlank { "${income.frequency.label} Paycheck" },
                        income.amountCents,
                        TransactionType.INCOME,
                        income.category,
                        income.frequency,
                        income.nextPaydayEpochDay,
                        1,
                        true,
                        true,
                        payee = income.payee.trim()
                    )
                )
            }
        }

        // A loan draft needs a non-blank name and a positive starting balance. Each entity is
        // copied with the id returned by saveLoan, so the bill matching below sees stored ids
        // rather than the default.
        val savedLoans = loanDrafts.filter { it.name.isNotBlank() && it.startingBalanceCents > 0L }.map { draft ->
            val entity = LoanEntity(
                name = draft.name.trim(),
                lender = draft.lender.trim(),
                startingBalanceCents = draft.startingBalanceCents,
                monthlyPaymentCents = draft.monthlyPaymentCents,
                category = draft.category,
                isActive = true,
                createdAtEpochDay = AppDate.todayEpochDay()
            )
            entity.copy(id = viewModel.repository.saveLoan(entity))
        }

        // A bill draft needs a non-blank name and a positive amount. The loan link is looked up
        // only among loans saved in this call, using the untrimmed name and payee.
        billDrafts.filter { it.name.isNotBlank() && it.amountCents > 0L }.forEach { draft ->
            repo.saveRecurringBill(
                RecurringBillEntity(
                    0L,
                    draft.name.trim(),
                    draft.amountCents,
                    TransactionType.EXPENSE,
                    draft.category,
                    draft.frequency,
                    draft.nextDueEpochDay,
                    2,
                    draft.autoPay,
                    true,
                    loanId = CashFlowForecastEngine.findMatchingLoanId(
                        entryTitle = draft.name,
                        loans = savedLoans,
                        entryPayee = draft.payee
                    ),
                    payee = draft.payee.trim()
                )
            )
        }

        // This call comes after all recurring entries are saved, so any autopay bill already due
        // is included.
        repo.processDueAutoPayItems()

        // The state flag is only updated once a valid 4-digit passcode has been stored
        if (!optionalPin.isNullOrBlank() && optionalPin.length == 4) {
            repo.setPasscode(optionalPin)

            // The copy changes only unlockedThisSession and keeps the other transient fields as
            // they were.
            viewModel.transientState.update {
                it.copy(unlockedThisSession = true)
            }
        }
    }
}
