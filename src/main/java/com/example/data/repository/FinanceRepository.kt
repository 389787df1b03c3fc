/*
 * Manages the finance app's local data. It exposes observable streams of transactions, recurring
 * bills, goals, category budgets, loans and the checking account, and it sends writes either to
 * FinanceDao or to AccountPreferencesRepository. Recurring items create ledger rows:
 * markRecurringItemProcessed and processDueAutoPayItems each insert a transaction and then move
 * the bill's next due day forward with advanceDueDate, which keeps a bill's schedule in step with
 * its history. The save methods treat an id of 0 as a new row to insert and any other id as an
 * existing row to update. loadOptInSamplePortfolio empties every table and then seeds account
 * settings, several months of transactions built by buildFullMonthTransactions, recurring bills,
 * goals, budgets and a loan.
 */
package com.example.data.repository

import com.example.data.local.CategoryBudgetEntity
import com.example.data.local.FinanceDao
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Holds no mutable state of its own. All persistence lives in the DAO and in the preferences
 * repository passed in, so two instances built on the same collaborators see the same data.
 */
class FinanceRepository(
    private val dao: FinanceDao,
    private val accountPrefs: AccountPreferencesRepository
) {
    /**
     * Account settings come from preferences rather than from the database tables. The table wipes
     * below leave them alone, and only the explicit accountPrefs calls change them.
     */
    val checkingAccount: Flow<CheckingAccount> = accountPrefs.checkingAccountFlow
    /**
     * DAO streams are exposed unchanged. Any filtering, sorting or totalling happens in whatever
     * collects them.
     */
    val transactions: Flow<List<TransactionEntity>> = dao.observeAllTransactions()
    val recurringBills: Flow<List<RecurringBillEntity>> = dao.observeAllRecurringBills()
    val goals: Flow<List<FinancialGoalEntity>> = dao.observeAllGoals()
    val categoryBudgets: Flow<List<CategoryBudgetEntity>> = dao.observeCategoryBudgets()
    val loans: Flow<List<LoanEntity>> = dao.observeAllLoans()

    /**
     * Writes the whole account object. Fields the caller leaves out of the copy are overwritten
     * with whatever values the passed object holds.
     */
    suspend fun saveCheckingAccount(account: CheckingAccount) {
        accountPrefs.saveCheckingAccount(account)
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        accountPrefs.setNotificationsEnabled(enabled)
    }

    /**
     * Storing and checking the passcode are done entirely by accountPrefs. These methods only
     * forward the PIN or the request.
     */
    suspend fun setPasscode(pin: String) {
        accountPrefs.setPasscode(pin)
    }

    suspend fun disablePasscode() {
        accountPrefs.disablePasscode()
    }

    suspend fun verifyPasscode(pin: String): Boolean {
        return accountPrefs.verifyPasscode(pin)
    }

    // ── Transactions ───────────────────────────────────────────────────────

    suspend fun saveTransaction(transaction: TransactionEntity) {
        // An id of 0 marks an entity that has not been stored yet, and the insert is left to
        // produce its real id. Any nonzero id is treated as an existing row and updated.
        if (transaction.id == 0L) {
            dao.insertTransaction(transaction)
        } else {
            dao.updateTransaction(transaction)
        }
    }

    suspend fun deleteTransaction(id: Long) {
        dao.deleteTransactionById(id)
    }

    // ── Recurring bills & paychecks ────────────────────────────────────────

    suspend fun saveRecurringBill(bill: RecurringBillEntity): Long {
        // Returns a row id on both paths: the id produced by the insert for a new bill, or the
        // bill's own id after an update. Callers can use either to link other rows to this bill.
        return if (bill.id == 0L) {
            dao.insertRecurringBill(bill)
        } else {
            dao.updateRecurringBill(bill)
            bill.id
        }
    }

    suspend fun deleteRecurringBill(id: Long) {
        dao.deleteRecurringBillById(id)
    }

    /**
     * Uses the same insert-or-update rule as saveRecurringBill and returns the loan's id in both
     * cases.
     */
    suspend fun saveLoan(loan: LoanEntity): Long {
        return if (loan.id == 0L) {
            dao.insertLoan(loan)
        } else {
            dao.updateLoan(loan)
            loan.id
        }
    }

    suspend fun deleteLoan(id: Long) {
        dao.deleteLoanById(id)
    }

    suspend fun logLoanPayment(loan: LoanEntity, amountCents: Long, dateEpochDay: Long = AppDate.todayEpochDay()) {
        // Zero and negative amounts return quietly, so a payment row with no value is never
        // written.
        if (amountCents <= 0L) return
        // The payment is recorded only as an expense transaction tied back through loanId, with
        // the lender as payee. The LoanEntity row itself is not modified here.
        dao.insertTransaction(
            TransactionEntity(
                title = loan.name,
                amountCents = amountCents,
                type = TransactionType.EXPENSE,
                category = loan.category,
                dateEpochDay = dateEpochDay,
                notes = "Loan payment deducted from ${loan.name}",
                receiptUri = null,
                isFromRecurring = false,
                loanId = loan.id,
                payee = loan.lender
            )
        )
    }

    /**
     * Keeps a single primary paycheck row in sync with the user's steady income.
     */
    suspend fun syncPrimarySteadyIncome(
        amountCents: Long,
        frequency: RecurrenceFrequency,
        nextPaydayEpochDay: Long = AppDate.todayEpochDay() + when (frequency) {
            // These fixed day counts set only the default first payday. Later due days are moved
            // on by advanceDueDate, which uses calendar months and years. For example, a MONTHLY
            // default is today + 30 even when the month has 31 days.
            RecurrenceFrequency.WEEKLY -> 7L
            RecurrenceFrequency.BIWEEKLY -> 14L
            RecurrenceFrequency.MONTHLY -> 30L
            RecurrenceFrequency.YEARLY -> 365L
        }
    ) {
        // A zero or negative income returns before any lookup, leaving an existing paycheck row
        // unchanged.
        if (amountCents <= 0L) return
        // first() takes a single snapshot of the bill list instead of keeping a collection open.
        // The first INCOME row in the PAYCHECK category counts as the primary paycheck. Any other
        // paycheck rows are neither updated nor removed.
        val bills = dao.observeAllRecurringBills().first()
        val existingPaycheck = bills.firstOrNull {
            it.type == TransactionType.INCOME && it.category == ExpenseCategory.PAYCHECK
        }
        val name = "${frequency.label} Paycheck"
        if (existingPaycheck != null) {
            // Updating keeps the row's existing nextDueEpochDay, so nextPaydayEpochDay matters
            // only when a new row is inserted. isActive is set to true again, which reactivates a
            // paycheck that had been switched off.
            dao.updateRecurringBill(
                existingPaycheck.copy(
                    name = name,
                    amountCents = amountCents,
                    frequency = frequency,
                    isActive = true
                )
            )
        } else {
            dao.insertRecurringBill(
                RecurringBillEntity(
                    name = name,
                    amountCents = amountCents,
                    type = TransactionType.INCOME,
                    category = ExpenseCategory.PAYCHECK,
                    frequency = frequency,
                    nextDueEpochDay = nextPaydayEpochDay,
                    reminderDaysBefore = 1,
                    autoPay = true,
                    isActive = true
                )
            )
        }
    }

    /**
     * Records one occurrence of a recurring item as a transaction dated paidEpochDay and then
     * moves the bill's schedule on by one cycle.
     */
    suspend fun markRecurringItemProcessed(bill: RecurringBillEntity, paidEpochDay: Long = AppDate.todayEpochDay()) {
        dao.insertTransaction(
            TransactionEntity(
                title = bill.name,
                amountCents = bill.amountCents,
                type = bill.type,
                category = bill.category,
                dateEpochDay = paidEpochDay,
                notes = "Recurring ${bill.frequency.label.lowercase()}",
                isFromRecurring = true,
                loanId = bill.loanId,
                payee = bill.payee
            )
        )

        // The next due day is advanced from the scheduled due day, not from paidEpochDay, so
        // paying early or late does not shift the cycle. Example: a WEEKLY bill due on day 100 and
        // marked paid on day 103 is next due on day 107.
        val nextDue = advanceDueDate(bill.nextDueEpochDay, bill.frequency)
        dao.updateRecurringBill(
            bill.copy(
                nextDueEpochDay = nextDue,
                lastPaidEpochDay = paidEpochDay
            )
        )
    }

    /**
     * The return value counts transactions inserted across all bills, not bills. One bill that is
     * three cycles behind adds three.
     */
    suspend fun processDueAutoPayItems(today: Long = AppDate.todayEpochDay()): Int {
        val bills = dao.getActiveRecurringBillsOnce()
        var processed = 0
        // Only auto-pay bills whose due day is today or earlier are handled. Bills that are not
        // auto-pay stay due until markRecurringItemProcessed is called for them.
        val due = bills.filter { it.autoPay && it.nextDueEpochDay <= today }
        due.forEach { initial ->
            var current = initial
            // Catch up on missed cycles, at most 24 per bill
            var safetyCounter = 0
            // Example: a WEEKLY bill due on day 100 with today = 115 loops three times, inserts
            // rows dated 100, 107 and 114, and leaves the next due day at 121. The cap of 24
            // limits the work for a long-neglected bill. Cycles still overdue after the cap are
            // picked up on a later call, because the saved nextDueEpochDay is still on or before
            // today.
            while (current.nextDueEpochDay <= today && safetyCounter < 24) {
                // Each catch-up row is dated on its own scheduled due day rather than today, so it
                // lands in the period it belongs to.
                val paidDay = current.nextDueEpochDay
                dao.insertTransaction(
                    TransactionEntity(
                        title = current.name,
                        amountCents = current.amountCents,
                        type = current.type,
                        category = current.category,
                        dateEpochDay = paidDay,
                        notes = "Auto-pay ${current.frequency.label.lowercase()}",
                        isFromRecurring = true,
                        loanId = current.loanId,
                        payee = current.payee
                    )
                )
                processed++
                current = current.copy(
                    nextDueEpochDay = advanceDueDate(paidDay, current.frequency),
                    lastPaidEpochDay = paidDay
                )
                safetyCounter++
            }
            // The bill row is written once, after the loop, with the final next-due and last-paid
            // days, rather than once per cycle. If an insert throws partway through, the rows
            // already inserted remain while the bill keeps its old due day.
            if (safetyCounter > 0) {
                dao.updateRecurringBill(current)
            }
        }
        return processed
    }

    // ── Goals ─────────────────────────────────────────────────────────────

    suspend fun saveGoal(goal: FinancialGoalEntity) {
        // Uses the same id-of-0 insert-or-update rule as the other save methods. Unlike
        // saveRecurringBill, it returns nothing.
        if (goal.id == 0L) {
            dao.insertGoal(goal)
        } else {
            dao.updateGoal(goal)
        }
    }

    suspend fun contributeToGoal(
        goal: FinancialGoalEntity,
        amountCents: Long,
        alsoDeductFromChecking: Boolean = false
    ) {
        if (amountCents <= 0L) return
        // The new saved total is worked out from the goal object passed in, so that object must
        // carry the current saved amount. The target is not checked here, so a contribution can
        // push the total past it.
        dao.updateGoal(goal.copy(currentSavedCents = goal.currentSavedCents + amountCents))
        // Without the flag, the goal grows but no ledger entry is written. With it, an
        // OTHER-category expense dated today records the money leaving checking.
        if (alsoDeductFromChecking) {
            dao.insertTransaction(
                TransactionEntity(
                    title = "Goal: ${goal.title}",
                    amountCents = amountCents,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.OTHER,
                    dateEpochDay = AppDate.todayEpochDay(),
                    notes = "Transfer to financial goal"
                )
            )
        }
    }

    suspend fun deleteGoal(id: Long) {
        dao.deleteGoalById(id)
    }

    suspend fun upsertCategoryBudget(category: ExpenseCategory, limitCents: Long) {
        dao.upsertCategoryBudget(CategoryBudgetEntity(category, limitCents))
    }

    // ── Reset & seed ───────────────────────────────────────────────────────

    suspend fun clearAllLocalData() {
        // The deletes run one after another with no shared transaction in this method. A failure
        // partway through leaves the earlier tables already emptied and the later ones, and
        // onboarding, unchanged.
        dao.deleteAllTransactions()
        dao.deleteAllRecurringBills()
        dao.deleteAllGoals()
        dao.deleteAllCategoryBudgets()
        dao.deleteAllLoans()
        accountPrefs.resetOnboarding()
    }

    /**
     * One-time migration: upgrades older installs (seed versions 0/1) onto the
     * new opt-in demo contract without deleting any existing local-only data.
     */
    suspend fun ensureCleanStartFromLegacyDemo(): Boolean {
        // Versions 0 and 1 are raised to 2, and any other value is left as it is. No rows are
        // deleted, and the method returns false on every path.
        val current = accountPrefs.getDemoSeedVersion()
        if (current == 0 || current == 1) {
            accountPrefs.setDemoSeedVersion(2)
        }
        return false
    }

    /**
     * Replaces all local data with a sample portfolio: three back-filled months plus the
     * current month up to [today], weekly income, recurring bills, goals, category budgets
     * and a tracked loan. Also disables the passcode.
     */
    suspend fun loadOptInSamplePortfolio(today: Long = AppDate.todayEpochDay()) {
        // The demo version is set first. Every table is then emptied and the passcode turned off
        // before anything is seeded, so the sample replaces existing data rather than merging with
        // it.
        accountPrefs.setDemoSeedVersion(2)

        dao.deleteAllTransactions()
        dao.deleteAllRecurringBills()
        dao.deleteAllGoals()
        dao.deleteAllCategoryBudgets()
        dao.deleteAllLoans()
        accountPrefs.disablePasscode()

        val paycheckAmountCents = 100_000L // $1,000.00 weekly
        // The monthly budget limit is derived from the weekly paycheck through
        // CheckingAccount.monthlyEquivalentCents, so it follows paycheckAmountCents if that value
        // changes.
        accountPrefs.saveCheckingAccount(
            CheckingAccount(
                accountName = "Primary Checking",
                startingBalanceCents = 185_000L,
                steadyIncomeAmountCents = paycheckAmountCents,
                incomeFrequency = RecurrenceFrequency.WEEKLY,
                monthlyBudgetLimitCents = CheckingAccount.monthlyEquivalentCents(paycheckAmountCents, RecurrenceFrequency.WEEKLY),
                notificationsEnabled = false,
                isOnboarded = true
            )
        )

        // Three back-filled months come before the current month. The current month's rows are
        // filtered to dates up to today, so no future-dated transactions are inserted.
        val thisMonthStart = AppDate.startOfMonth(today)
        val backfillMonths = listOf(
            AppDate.addMonths(thisMonthStart, -3, 1),
            AppDate.addMonths(thisMonthStart, -2, 1),
            AppDate.addMonths(thisMonthStart, -1, 1)
        )
        val transactions = buildList {
            backfillMonths.forEach { monthStart -> addAll(buildFullMonthTransactions(monthStart)) }
            addAll(buildFullMonthTransactions(thisMonthStart).filter { it.dateEpochDay <= today })
        }
        // All sample transactions go to the DAO in one batch call after the whole list is built.
        dao.insertTransactions(transactions)

        // Every seeded bill falls due after today: the first eight between two and twelve days
        // out, the last two just after next month starts. So processDueAutoPayItems posts nothing
        // for them straight after seeding.
        val nextMonthStart = AppDate.firstOfNextMonth(today)
        // These rows use positional arguments, so they depend on RecurringBillEntity's parameter
        // order. Reordering its constructor would silently change what each value means. The same
        // applies to the goals below.
        dao.insertRecurringBills(
            listOf(
                // Weekly income
                RecurringBillEntity(0L, "Weekly Direct Deposit", paycheckAmountCents, TransactionType.INCOME, ExpenseCategory.PAYCHECK, RecurrenceFrequency.WEEKLY, today + 3, 1, true),
                // Consumer subscriptions and bills (all auto-pay)
                RecurringBillEntity(0L, "Netflix Premium", 1_549L, TransactionType.EXPENSE, ExpenseCategory.SUBSCRIPTIONS, RecurrenceFrequency.MONTHLY, today + 2, 2, true),
                RecurringBillEntity(0L, "Auto Loan — Car Payment", 41_500L, TransactionType.EXPENSE, ExpenseCategory.CAR_PAYMENT, RecurrenceFrequency.MONTHLY, today + 4, 3, true),
                RecurringBillEntity(0L, "Spotify Premium", 1_199L, TransactionType.EXPENSE, ExpenseCategory.SUBSCRIPTIONS, RecurrenceFrequency.MONTHLY, today + 5, 1, true),
                RecurringBillEntity(0L, "Credit Card Auto-Pay", 18_000L, TransactionType.EXPENSE, ExpenseCategory.CREDIT_CARD_PAYMENT, RecurrenceFrequency.MONTHLY, today + 6, 3, true),
                RecurringBillEntity(0L, "Fiber Internet & Mobile", 8_500L, TransactionType.EXPENSE, ExpenseCategory.UTILITIES, RecurrenceFrequency.MONTHLY, today + 8, 2, true),
                RecurringBillEntity(0L, "Auto Insurance (Auto-Pay)", 14_500L, TransactionType.EXPENSE, ExpenseCategory.INSURANCE, RecurrenceFrequency.MONTHLY, today + 10, 3, true),
                RecurringBillEntity(0L, "iCloud+ & Cloud Storage", 999L, TransactionType.EXPENSE, ExpenseCategory.SUBSCRIPTIONS, RecurrenceFrequency.MONTHLY, today + 12, 1, true),
                RecurringBillEntity(0L, "Gym Membership (ACH)", 3_500L, TransactionType.EXPENSE, ExpenseCategory.HEALTH, RecurrenceFrequency.MONTHLY, nextMonthStart + 1, 2, true),
                RecurringBillEntity(0L, "YouTube & Streaming Bundle", 2_299L, TransactionType.EXPENSE, ExpenseCategory.SUBSCRIPTIONS, RecurrenceFrequency.MONTHLY, nextMonthStart + 3, 1, true)
            )
        )

        dao.insertGoals(
            listOf(
                FinancialGoalEntity(0L, "Emergency Cushion", 1_000_000L, 540_000L, today + 180, 60_000L, "shield"),
                FinancialGoalEntity(0L, "Auto Upgrade Reserve", 600_000L, 225_000L, today + 240, 40_000L, "car"),
                FinancialGoalEntity(0L, "Weekend Getaway Fund", 150_000L, 68_000L, today + 90, 20_000L, "flight")
            )
        )

        // Each budget is set close to the sample's monthly spend in that category. For example,
        // groceries come to 4 × 12,500 = 50,000 cents a month, equal to their limit, and fuel
        // comes to 4 × 8,000 = 32,000 against a TRANSPORT limit of 35,000.
        dao.upsertCategoryBudgets(
            listOf(
                CategoryBudgetEntity(ExpenseCategory.CAR_PAYMENT, 45_000L),
                CategoryBudgetEntity(ExpenseCategory.INSURANCE, 16_000L),
                CategoryBudgetEntity(ExpenseCategory.TRANSPORT, 35_000L),
                CategoryBudgetEntity(ExpenseCategory.GROCERIES, 50_000L),
                CategoryBudgetEntity(ExpenseCategory.CREDIT_CARD_PAYMENT, 20_000L),
                CategoryBudgetEntity(ExpenseCategory.UTILITIES, 10_000L),
                CategoryBudgetEntity(ExpenseCategory.SUBSCRIPTIONS, 7_500L),
                CategoryBudgetEntity(ExpenseCategory.HEALTH, 5_000L)
            )
        )

        // The loan's creation day is the first back-filled month, so it comes before every sample
        // transaction. The sample car payment transactions set no loanId, so they are not linked
        // to this loan row.
        dao.insertLoans(
            listOf(
                LoanEntity(
                    name = "Auto Loan — Car Payment",
                    lender = "Honda Financial",
                    startingBalanceCents = 1_425_000L,
                    monthlyPaymentCents = 41_500L,
                    category = ExpenseCategory.CAR_PAYMENT,
                    isActive = true,
                    createdAtEpochDay = backfillMonths.first()
                )
            )
        )
    }

    /**
     * Builds one month of sample transactions starting at [monthStart], with every
     * date clamped to the last day of that month.
     */
    private fun buildFullMonthTransactions(monthStart: Long): List<TransactionEntity> {
        // Every row's date is an offset from monthStart capped at monthEnd. For one full month,
        // income is 4 × 100,000 = 400,000 cents. Expenses are 32,000 for fuel, 50,000 for
        // groceries and 92,046 for the nine fixed bills, 174,046 cents in all, which leaves
        // 225,954 cents.
        val monthEnd = AppDate.endOfMonth(monthStart)
        return buildList {
            // Weekly income.
            listOf(0L, 7L, 14L, 21L).forEach { dayOffset ->
                add(
                    TransactionEntity(
                        title = "Weekly Direct Deposit",
                        amountCents = 100_000L,
                        type = TransactionType.INCOME,
                        category = ExpenseCategory.PAYCHECK,
                        dateEpochDay = (monthStart + dayOffset).coerceAtMost(monthEnd),
                        notes = "Electronic ACH payroll",
                        isFromRecurring = true
                    )
                )
            }
            // Weekly debit / tap expenses (non auto-pay).
            listOf(1L, 8L, 15L, 22L).forEach { dayOffset ->
                add(
                    TransactionEntity(
                        title = "Gas Station (Debit Tap)",
                        amountCents = 8_000L,
                        type = TransactionType.EXPENSE,
                        category = ExpenseCategory.TRANSPORT,
                        dateEpochDay = (monthStart + dayOffset).coerceAtMost(monthEnd),
                        notes = "Weekly fuel ($80/wk)"
                    )
                )
            }
            // Fuel and grocery rows do not set isFromRecurring. That keeps them apart from the
            // paycheck and fixed-bill rows, which are flagged as recurring.
            listOf(2L, 9L, 16L, 23L).forEach { dayOffset ->
                add(
                    TransactionEntity(
                        title = "Grocery Market (Card)",
                        amountCents = 12_500L,
                        type = TransactionType.EXPENSE,
                        category = ExpenseCategory.GROCERIES,
                        dateEpochDay = (monthStart + dayOffset).coerceAtMost(monthEnd),
                        notes = "Weekly groceries ($500/mo)"
                    )
                )
            }
            // Fixed consumer rows that mirror auto-pay recurring bills for the month.
            add(
                TransactionEntity(
                    title = "Auto Loan — Car Payment",
                    amountCents = 41_500L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.CAR_PAYMENT,
                    dateEpochDay = (monthStart + 2L).coerceAtMost(monthEnd),
                    notes = "Electronic ACH auto-pay",
                    isFromRecurring = true
                )
            )
            add(
                TransactionEntity(
                    title = "Netflix Premium",
                    amountCents = 1_549L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.SUBSCRIPTIONS,
                    dateEpochDay = (monthStart + 3L).coerceAtMost(monthEnd),
                    notes = "Electronic card subscription",
                    isFromRecurring = true
                )
            )
            add(
                TransactionEntity(
                    title = "Spotify Premium",
                    amountCents = 1_199L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.SUBSCRIPTIONS,
                    dateEpochDay = (monthStart + 5L).coerceAtMost(monthEnd),
                    notes = "Electronic card subscription",
                    isFromRecurring = true
                )
            )
            add(
                TransactionEntity(
                    title = "Credit Card Auto-Pay",
                    amountCents = 18_000L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.CREDIT_CARD_PAYMENT,
                    dateEpochDay = (monthStart + 7L).coerceAtMost(monthEnd),
                    notes = "Electronic statement payment",
                    isFromRecurring = true
                )
            )
            add(
                TransactionEntity(
                    title = "Fiber Internet & Mobile",
                    amountCents = 8_500L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.UTILITIES,
                    dateEpochDay = (monthStart + 9L).coerceAtMost(monthEnd),
                    notes = "Electronic auto-pay",
                    isFromRecurring = true
                )
            )
            add(
                TransactionEntity(
                    title = "iCloud+ & Cloud Storage",
                    amountCents = 999L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.SUBSCRIPTIONS,
                    dateEpochDay = (monthStart + 11L).coerceAtMost(monthEnd),
                    notes = "Electronic digital subscription",
                    isFromRecurring = true
                )
            )
            add(
                TransactionEntity(
                    title = "Auto Insurance (Auto-Pay)",
                    amountCents = 14_500L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.INSURANCE,
                    dateEpochDay = (monthStart + 14L).coerceAtMost(monthEnd),
                    notes = "Electronic ACH draft",
                    isFromRecurring = true
                )
            )
            // Within each sample month, the gym and streaming rows fall on offsets 17 and 20.
            // Their matching recurring bills, by contrast, are scheduled just after next month
            // begins.
            add(
                TransactionEntity(
                    title = "Gym Membership (ACH)",
                    amountCents = 3_500L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.HEALTH,
                    dateEpochDay = (monthStart + 17L).coerceAtMost(monthEnd),
                    notes = "Electronic monthly draft",
                    isFromRecurring = true
                )
            )
            add(
                TransactionEntity(
                    title = "YouTube & Streaming Bundle",
                    amountCents = 2_299L,
                    type = TransactionType.EXPENSE,
                    category = ExpenseCategory.SUBSCRIPTIONS,
                    dateEpochDay = (monthStart + 20L).coerceAtMost(monthEnd),
                    notes = "Electronic card subscription",
                    isFromRecurring = true
                )
            )
        }
    }

    companion object {
        /**
         * Weekly and biweekly add exact day counts. Monthly and yearly go through AppDate calendar
         * arithmetic, which decides how month ends are handled. As a companion function, it can be
         * called without a repository instance.
         */
        fun advanceDueDate(currentDueEpochDay: Long, frequency: RecurrenceFrequency): Long {
            return when (frequency) {
                RecurrenceFrequency.WEEKLY -> currentDueEpochDay + 7
                RecurrenceFrequency.BIWEEKLY -> currentDueEpochDay + 14
                RecurrenceFrequency.MONTHLY -> AppDate.addMonths(currentDueEpochDay, 1)
                RecurrenceFrequency.YEARLY -> AppDate.addYears(currentDueEpochDay, 1)
            }
        }
    }
}
