/*
 * Holds the finance app's UI state and turns user actions into repository writes, status banners
 * and background work. Three repository streams form a primary bundle and three more form a
 * planning bundle. These are merged with an in-memory transient state into one screenState that
 * starts as Loading. Action methods launch coroutines in viewModelScope, write through
 * FinanceRepository, then post a banner by updating transientState, which also carries the session
 * unlock flag, forecast horizon and receipt-scan draft. Several actions read loans or bills from
 * the latest Ready state and fall back to empty lists when it is not ready.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.FinanceDatabase
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.ForecastHorizon
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.data.repository.AccountPreferencesRepository
import com.example.data.repository.FinanceRepository
import com.example.data.repository.ReceiptScannerRepository
import com.example.data.repository.SampleReceiptScannerRepository
import com.example.domain.CashFlowForecastEngine
import com.example.util.AppDate
import com.example.util.BillReminderScheduler
import com.example.util.NotificationHelper
import com.example.util.ReportExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class FinanceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created directly rather than passed in; internal so that helpers in the same module, such as
     * the receipt scan helper that receives this view model, can reach it.
     */
    internal val scannerRepository: ReceiptScannerRepository = SampleReceiptScannerRepository()
    /**
     * Assigned in init, which runs before the flow properties below, so they can read the
     * repository streams when they are built.
     */
    internal val repository: FinanceRepository

    init {
        val database = FinanceDatabase.getInstance(application)
        val accountPreferencesRepository = AccountPreferencesRepository(application)
        repository = FinanceRepository(database.financeDao(), accountPreferencesRepository)
        // The daily reminder check is scheduled whenever the view model is built;
        // setNotificationsEnabled can later cancel or reschedule it.
        BillReminderScheduler.scheduleDailyCheck(application)
        // Both repository calls run in one coroutine, so legacy demo cleanup finishes before due
        // auto-pay items are posted.
        viewModelScope.launch {
            repository.ensureCleanStartFromLegacyDemo()
            val posted = repository.processDueAutoPayItems()
            // A banner appears only when at least one item was posted; a zero count leaves the
            // state untouched.
            if (posted > 0) {
                transientState.update {
                    it.copy(
                        statusBanner =
                            "Processed $posted scheduled auto-pay item(s) today"
                    )
                }
            }
        }
    }

    /**
     * Session-only state that is not written to the database. Every action changes it through
     * update, which applies each copy atomically, so concurrent coroutines do not overwrite each
     * other's changes.
     */
    internal val transientState = MutableStateFlow(TransientState())

    /**
     * Emits only after all three repository streams have produced a value, then again whenever any
     * of them changes, rebuilding the bundle from the latest three values.
     */
    private val primaryDataFlow: Flow<PrimaryFlowBundle> =
        combine(
            repository.checkingAccount,
            repository.transactions,
            repository.recurringBills
        ) { account, transactions, recurringBills ->
            FinanceViewModelPrimaryDataFlow()(account, transactions, recurringBills)
        }

    /**
     * Same pattern as the primary flow, applied to goals, category budgets and loans.
     */
    private val planningDataFlow: Flow<PlanningFlowBundle> =
        combine(
            repository.goals,
            repository.categoryBudgets,
            repository.loans
        ) { goals, categoryBudgets, loans ->
            FinanceViewModelPlanningDataFlow()(goals, categoryBudgets, loans)
        }

    /**
     * WhileSubscribed(5_000) keeps the upstream combine running for five seconds after the last
     * collector leaves, so short gaps between collectors do not restart it. Until the first
     * combined value arrives, value is Loading, and the methods below that cast it to Ready then
     * see no data.
     */
    val screenState: StateFlow<AppScreenState> =
        combine(primaryDataFlow, planningDataFlow, transientState) { primary, planning, state ->
            combineScreenState(primary, planning, state)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AppScreenState.Loading
        )

    fun completeOnboarding(
        accountName: String,
        startingBalanceCents: Long,
        monthlyBudgetCents: Long,
        incomeDrafts: List<OnboardingIncomeDraft>,
        billDrafts: List<OnboardingBillDraft>,
        loanDrafts: List<OnboardingLoanDraft>,
        optionalPin: String?
    ) {
        // The onboarding helper runs to completion before transient state is touched, so the
        // banner appears only after the helper returns.
        viewModelScope.launch {
            // A blank or whitespace-only name becomes the default label before it is passed on.
            val displayName = accountName.ifBlank { "Household Checking" }
            FinanceViewModelCompleteOnboarding(
                viewModel = this@FinanceViewModel,
                incomeDrafts = incomeDrafts,
                accountName = displayName,
                startingBalanceCents = startingBalanceCents,
                monthlyBudgetCents = monthlyBudgetCents,
                optionalPin = optionalPin,
                loanDrafts = loanDrafts,
                billDrafts = billDrafts
            )()
            // The session counts as unlocked only when a PIN was supplied; with a null PIN,
            // unlockedThisSession is set to false.
            val unlocked = optionalPin != null
            transientState.update {
                it.copy(
                    unlockedThisSession = unlocked,
                    statusBanner =
                        "${displayName.trim()} set up — add your bills and funnel any income into your primary checking"
                )
            }
        }
    }

    /** Local sample demo — only when user opts in (never automatic). */
    fun loadOptInSampleData() {
        // The session is marked unlocked only after the sample portfolio has finished loading.
        viewModelScope.launch {
            repository.loadOptInSamplePortfolio()
            transientState.update {
                it.copy(
                    unlockedThisSession = true,
                    statusBanner =
                        "Demo loaded: $1,000/wk income, car loan, insurance & electronic bills"
                )
            }
        }
    }

    fun updateCheckingAccount(
        accountName: String,
        startingBalanceCents: Long,
        steadyIncomeCents: Long,
        incomeFrequency: RecurrenceFrequency,
        monthlyBudgetCents: Long
    ) {
        viewModelScope.launch {
            // Starts from the stored account when the screen is Ready, so fields not edited here
            // are kept; otherwise a default CheckingAccount supplies them.
            val currentAccount =
                (screenState.value as? AppScreenState.Ready)?.data?.snapshot?.account
                    ?: CheckingAccount()
            // The income amount is converted to a per-month figure, which is saved alongside the
            // raw amount and its frequency.
            val monthlyEquivalent = CheckingAccount.monthlyEquivalentCents(
                amountCents = steadyIncomeCents,
                frequency = incomeFrequency
            )
            repository.saveCheckingAccount(
                currentAccount.copy(
                    accountName = accountName.ifBlank { "Primary Checking" },
                    startingBalanceCents = startingBalanceCents,
                    steadyIncomeAmountCents = steadyIncomeCents,
                    incomeFrequency = incomeFrequency,
                    monthlyIncomeEstimateCents = monthlyEquivalent,
                    monthlyBudgetLimitCents = monthlyBudgetCents
                )
            )
            // A zero or negative income skips the sync call entirely; the account itself is still
            // saved above.
            if (steadyIncomeCents > 0) {
                repository.syncPrimarySteadyIncome(steadyIncomeCents, incomeFrequency)
            }
            postStatus("Checking account & steady income updated")
        }
    }

    /**
     * Only the horizon changes; any stored custom date is kept for later.
     */
    fun setForecastHorizon(horizon: ForecastHorizon) {
        transientState.update { it.copy(selectedHorizon = horizon) }
    }

    fun setCustomForecastDate(targetEpochDay: Long) {
        // The custom date is clamped to tomorrow at the earliest. With today as day 20000, a
        // request for 19990 or 20000 is stored as 20001.
        val minDay = AppDate.todayEpochDay() + 1
        transientState.update {
            it.copy(
                selectedHorizon = ForecastHorizon.CUSTOM,
                customForecastEpochDay = targetEpochDay.coerceAtLeast(minDay)
            )
        }
    }

    /**
     * Suspends, so callers need a coroutine. A wrong PIN returns false and leaves the lock state
     * unchanged.
     */
    suspend fun verifyPin(pin: String): Boolean {
        val valid = repository.verifyPasscode(pin)
        if (valid) {
            transientState.update { it.copy(unlockedThisSession = true) }
        }
        return valid
    }

    fun enablePasscode(pin: String) {
        // Any length other than four returns silently without a banner; the characters themselves
        // are not checked here.
        if (pin.length != 4) return
        viewModelScope.launch {
            repository.setPasscode(pin)
            transientState.update { it.copy(unlockedThisSession = true) }
            postStatus("4-digit app lock enabled")
        }
    }

    fun disablePasscode() {
        viewModelScope.launch {
            repository.disablePasscode()
            postStatus("App passcode lock removed")
        }
    }

    /**
     * Clears only the in-memory session flag; the stored passcode and its setting are left as they
     * are.
     */
    fun lockAppNow() {
        transientState.update { it.copy(unlockedThisSession = false) }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // The preference is written first, and the daily reminder check is then scheduled or
            // cancelled to match it.
            repository.setNotificationsEnabled(enabled)
            val context = getApplication<Application>()
            if (enabled) {
                BillReminderScheduler.scheduleDailyCheck(context)
                postStatus("Bill due reminders enabled")
            } else {
                BillReminderScheduler.cancel(context)
                postStatus("Bill reminders paused")
            }
        }
    }

    fun triggerTestBillNotification() {
        // Picks the first active expense bill. The result is null when the screen is not Ready or
        // no bill qualifies, and that null is passed to the helper as is.
        val bills = (screenState.value as? AppScreenState.Ready)?.data?.recurringBills.orEmpty()
        val demoBill =
            bills.firstOrNull { it.isActive && it.type == TransactionType.EXPENSE }
        // A false result is reported in the banner as missing notification permission.
        val posted = NotificationHelper.postTestReminder(getApplication(), demoBill)
        postStatus(
            if (posted) "Test reminder sent to notifications"
            else "Enable notification permission to receive bill alerts"
        )
    }

    fun saveTransaction(
        id: Long = 0,
        title: String,
        amountCents: Long,
        type: TransactionType,
        category: ExpenseCategory,
        dateEpochDay: Long,
        notes: String,
        receiptUri: String? = null,
        loanId: Long? = null,
        payee: String = ""
    ) {
        viewModelScope.launch {
            // Loans come from the last Ready state. When the screen is not Ready, matching runs
            // against an empty loan list.
            val loans = (screenState.value as? AppScreenState.Ready)?.data?.loans.orEmpty()
            // Only expenses can be linked to a loan; income entries always save with a null
            // loanId, even when one was passed.
            val resolvedLoanId = if (type == TransactionType.EXPENSE) {
                CashFlowForecastEngine.findMatchingLoanId(
                    entryTitle = title,
                    loans = loans,
                    explicitLoanId = loanId,
                    entryPayee = payee
                )
            } else {
                null
            }
            repository.saveTransaction(
                TransactionEntity(
                    id = id,
                    title = title.trim(),
                    amountCents = amountCents,
                    type = type,
                    category = category,
                    dateEpochDay = dateEpochDay,
                    notes = notes.trim(),
                    receiptUri = receiptUri,
                    loanId = resolvedLoanId,
                    payee = payee.trim()
                )
            )
            // Any receipt draft is cleared once the save completes, so a scanned receipt is not
            // offered again.
            transientState.update { it.copy(receiptScanDraft = null) }
            val loanMessage =
                if (resolvedLoanId != null && dateEpochDay <= AppDate.todayEpochDay()) {
                    val loanName =
                        loans.firstOrNull { it.id == resolvedLoanId }?.name ?: "loan"
                    "Transaction saved & deducted from $loanName"
                } else {
                    "Transaction saved to ledger"
                }
            postStatus(loanMessage)
        }
    }

    fun deleteTransaction(id: Long) {
        viewModelScope.launch {
            repository.deleteTransaction(id)
            postStatus("Transaction removed")
        }
    }

    fun saveRecurringBill(
        id: Long = 0,
        name: String,
        amountCents: Long,
        type: TransactionType,
        category: ExpenseCategory,
        frequency: RecurrenceFrequency,
        nextDueEpochDay: Long,
        reminderDaysBefore: Int,
        autoPay: Boolean,
        isActive: Boolean = true,
        loanId: Long? = null,
        payee: String = ""
    ) {
        viewModelScope.launch {
            val loans = (screenState.value as? AppScreenState.Ready)?.data?.loans.orEmpty()
            // Same loan resolution as saveTransaction, using the schedule name as the entry title.
            val resolvedLoanId = if (type == TransactionType.EXPENSE) {
                CashFlowForecastEngine.findMatchingLoanId(
                    entryTitle = name,
                    loans = loans,
                    explicitLoanId = loanId,
                    entryPayee = payee
                )
            } else {
                null
            }
            repository.saveRecurringBill(
                RecurringBillEntity(
                    id = id,
                    name = name.trim(),
                    amountCents = amountCents,
                    type = type,
                    category = category,
                    frequency = frequency,
                    nextDueEpochDay = nextDueEpochDay,
                    reminderDaysBefore = reminderDaysBefore,
                    autoPay = autoPay,
                    isActive = isActive,
                    loanId = resolvedLoanId,
                    payee = payee.trim()
                )
            )
            val posted =
                if (autoPay && isActive && nextDueEpochDay <= AppDate.todayEpochDay()) {
                    repository.processDueAutoPayItems()
                } else {
                    0
                }
            postStatus(
                if (posted > 0) "Schedule saved & auto-paid ($posted posted)"
                else "Recurring schedule saved"
            )
        }
    }

    fun toggleBillActive(bill: RecurringBillEntity) {
        viewModelScope.launch {
            // Flips the flag and saves the whole copied bill; no banner is posted.
            repository.saveRecurringBill(bill.copy(isActive = !bill.isActive))
        }
    }

    fun markBillPaid(bill: RecurringBillEntity) {
        viewModelScope.launch {
            // The payment is recorded first; the loan lookup that follows only shapes the banner
            // text.
            repository.markRecurringItemProcessed(bill)
            val loans = (screenState.value as? AppScreenState.Ready)?.data?.loans.orEmpty()
            // No payee is passed here, so the match relies on the bill name and its stored loanId.
            val loanId = CashFlowForecastEngine.findMatchingLoanId(
                entryTitle = bill.name,
                loans = loans,
                explicitLoanId = bill.loanId
            )
            val loanName = loanId?.let { id -> loans.firstOrNull { it.id == id }?.name }
            // The loan wording needs both a resolved loan name and an expense bill; otherwise the
            // generic message is shown.
            postStatus(
                if (loanName != null && bill.type == TransactionType.EXPENSE) {
                    "${bill.name} paid & deducted from $loanName"
                } else {
                    "${bill.name} logged & next due date updated"
                }
            )
        }
    }

    fun deleteRecurringBill(id: Long) {
        viewModelScope.launch {
            repository.deleteRecurringBill(id)
            postStatus("Recurring item deleted")
        }
    }

    /**
     * Default values are evaluated on each call, so the first due date is one month after the day
     * of the call and the creation day is that same day.
     */
    fun saveLoan(
        id: Long = 0,
        name: String,
        lender: String,
        startingBalanceCents: Long,
        monthlyPaymentCents: Long,
        category: ExpenseCategory,
        alsoCreateRecurringBill: Boolean = false,
        nextDueEpochDay: Long = AppDate.addMonths(AppDate.todayEpochDay(), 1),
        autoPay: Boolean = true,
        createdAtEpochDay: Long = AppDate.todayEpochDay()
    ) {
        viewModelScope.launch {
            // The returned id links the optional recurring bill to this loan, so the bill can only
            // be built after this save finishes.
            val loanId = repository.saveLoan(
                LoanEntity(
                    id = id,
                    name = name.trim(),
                    lender = lender.trim(),
                    startingBalanceCents = startingBalanceCents,
                    monthlyPaymentCents = monthlyPaymentCents,
                    category = category,
                    isActive = true,
                    createdAtEpochDay = createdAtEpochDay
                )
            )
            // Optionally schedule the monthly payment as a recurring bill linked to the saved loan.
            if (alsoCreateRecurringBill && monthlyPaymentCents > 0) {
                // The bill reuses the trimmed loan name, takes the lender as payee, repeats
                // monthly and reminds three days ahead.
                repository.saveRecurringBill(
                    RecurringBillEntity(
                        name = name.trim(),
                        amountCents = monthlyPaymentCents,
                        type = TransactionType.EXPENSE,
                        category = category,
                        frequency = RecurrenceFrequency.MONTHLY,
                        nextDueEpochDay = nextDueEpochDay,
                        reminderDaysBefore = 3,
                        autoPay = autoPay,
                        isActive = true,
                        loanId = loanId,
                        payee = lender.trim()
                    )
                )
                // If auto-pay is on and the first due date is today or earlier, processing runs at
                // once. This check sits inside the bill branch, so a loan saved without a bill
                // never triggers processing.
                if (autoPay && nextDueEpochDay <= AppDate.todayEpochDay()) {
                    repository.processDueAutoPayItems()
                }
            }
            postStatus("Loan \"${name.trim()}\" saved")
        }
    }

    fun logLoanPayment(loan: LoanEntity, amountCents: Long) {
        viewModelScope.launch {
            // The loan and amount go to the repository unchanged, and the banner is posted after
            // the write whatever the amount.
            repository.logLoanPayment(loan, amountCents)
            postStatus("Payment deducted from ${loan.name}")
        }
    }

    fun deleteLoan(id: Long) {
        viewModelScope.launch {
            repository.deleteLoan(id)
            postStatus("Loan removed")
        }
    }

    fun saveGoal(
        id: Long = 0,
        title: String,
        targetAmountCents: Long,
        currentSavedCents: Long,
        targetEpochDay: Long,
        monthlyContributionCents: Long
    ) {
        viewModelScope.launch {
            repository.saveGoal(
                FinancialGoalEntity(
                    id = id,
                    title = title.trim(),
                    targetAmountCents = targetAmountCents,
                    currentSavedCents = currentSavedCents,
                    targetEpochDay = targetEpochDay,
                    monthlyContributionCents = monthlyContributionCents
                )
            )
            postStatus("Financial goal saved")
        }
    }

    fun contributeToGoal(
        goal: FinancialGoalEntity,
        amountCents: Long,
        deductFromChecking: Boolean
    ) {
        viewModelScope.launch {
            // The repository decides from deductFromChecking whether checking is also reduced; the
            // banner is the same either way.
            repository.contributeToGoal(goal, amountCents, deductFromChecking)
            postStatus("Added contribution to ${goal.title}")
        }
    }

    fun deleteGoal(id: Long) {
        viewModelScope.launch {
            repository.deleteGoal(id)
            postStatus("Goal deleted")
        }
    }

    fun setCategoryBudget(category: ExpenseCategory, limitCents: Long) {
        viewModelScope.launch {
            // An upsert, so setting a limit for a category that already has one replaces it rather
            // than adding a second.
            repository.upsertCategoryBudget(category, limitCents)
            postStatus("${category.displayName} budget updated")
        }
    }

    fun processReceiptImage(bitmap: Bitmap, imageUri: String?) {
        viewModelScope.launch {
            // The flag is raised before switching dispatchers and cleared in the same update that
            // stores the result.
            transientState.update { it.copy(isScanningReceipt = true) }
            // Scanning runs on Dispatchers.Default, off the main thread, and the coroutine resumes
            // on viewModelScope's dispatcher to store the result.
            val result = withContext(Dispatchers.Default) {
                FinanceViewModelReceiptScan(this@FinanceViewModel, bitmap)()
            }
            transientState.update {
                // A new draft replaces any earlier one; clearReceiptScanDraft and a successful
                // saveTransaction both remove it.
                it.copy(
                    isScanningReceipt = false,
                    receiptScanDraft = ReceiptScanDraft(
                        imageUri = imageUri,
                        scanResult = result
                    )
                )
            }
        }
    }

    fun clearReceiptScanDraft() {
        transientState.update { it.copy(receiptScanDraft = null, isScanningReceipt = false) }
    }

    suspend fun generateReportFile(format: ReportFormat, range: ReportRange): File? {
        // Returns null when no data has loaded yet.
        val ready = (screenState.value as? AppScreenState.Ready) ?: return null
        val today = AppDate.todayEpochDay()
        // ALL_TIME passes a null start. LAST_30_DAYS starts 29 days back, so with today at day
        // 20000 the start is 19971, which spans 30 days when both ends are counted.
        val startEpochDay = when (range) {
            ReportRange.THIS_MONTH -> AppDate.startOfMonth(today)
            ReportRange.LAST_30_DAYS -> today - 29
            ReportRange.ALL_TIME -> null
        }

        // File generation runs on Dispatchers.IO, using the data captured from the Ready state
        // above.
        return withContext(Dispatchers.IO) {
            when (format) {
                ReportFormat.CSV ->
                    ReportExporter.generateCsvFile(
                        context = getApplication(),
                        snapshot = ready.data.snapshot,
                        transactions = ready.data.transactions,
                        bills = ready.data.recurringBills,
                        startEpochDay = startEpochDay,
                        endEpochDay = today
                    )
                ReportFormat.PDF ->
                    ReportExporter.generatePdfFile(
                        context = getApplication(),
                        snapshot = ready.data.snapshot,
                        transactions = ready.data.transactions,
                        bills = ready.data.recurringBills,
                        startEpochDay = startEpochDay,
                        endEpochDay = today
                    )
            }
        }
    }

    fun copyReportToUri(file: File, targetUri: Uri) {
        // Runs entirely on Dispatchers.IO, and postStatus is called from there too;
        // MutableStateFlow accepts updates from any thread.
        viewModelScope.launch(Dispatchers.IO) {
            val copied = ReportExporter.copyFileToUri(getApplication(), file, targetUri)
            postStatus(if (copied) "Saved ${file.name}" else "Unable to save report file")
        }
    }

    fun resetAllData() {
        viewModelScope.launch {
            repository.clearAllLocalData()
            // Replacing the whole transient state returns every session field to TransientState's
            // defaults once the stored data has been cleared.
            transientState.value = TransientState()
        }
    }

    fun dismissStatusBanner() {
        // Clears only the banner; the rest of the session state is kept.
        transientState.update { it.copy(statusBanner = null) }
    }

    fun postStatus(message: String) {
        // Each call overwrites the previous banner, so only the most recent message is shown.
        transientState.update { it.copy(statusBanner = message) }
    }

}
