/*
 * Turns a checking account's settings and its logged transactions, recurring bills, goals,
 * category budgets and loans into dashboard figures, day-by-day balance projections and a
 * running-balance ledger. buildSnapshot reconciles today's balance, calls computeForecast for four
 * horizons, and derives category shares, monthly history, goal projections and loan summaries.
 * computeForecast and buildUnifiedLedgerTimeline place bill occurrences by the same rules: an
 * overdue unpaid bill lands on tomorrow, and a bill paid today skips today's date. Both add steady
 * paychecks from the account settings when nothing scheduled brings income. Loan matching links
 * expenses and bills to loans by explicit id or by normalized titles.
 */
package com.example.domain

import com.example.data.local.CategoryBudgetEntity
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.ForecastHorizon
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.data.repository.FinanceRepository
import com.example.util.AppDate

/**
 * Offline cash-flow forecasting engine.
 * Projects future days by combining the user's recurring bills, scheduled future transactions
 * and a steady-income fallback, tagged with a seasonal multiplier for the forecast's end month.
 */
object CashFlowForecastEngine {

    /**
     * Builds the full dashboard snapshot from raw entities.
     */
    fun buildSnapshot(
        account: CheckingAccount,
        transactions: List<TransactionEntity>,
        recurringBills: List<RecurringBillEntity>,
        goals: List<FinancialGoalEntity>,
        categoryBudgets: List<CategoryBudgetEntity>,
        today: Long = AppDate.todayEpochDay(),
        loans: List<LoanEntity> = emptyList()
    ): FinancialDashboardSnapshot {
        val checking = account

        // Reconciled balance = starting balance + all logged income - all logged expenses to date
        val totalIncome = transactions.filter { it.dateEpochDay <= today && it.type == TransactionType.INCOME }
            .sumOf { it.amountCents }
        // Only entries dated today or earlier count toward the reconciled balance. Future-dated
        // entries are left to the forecasts, which replay them as scheduled events. Example: a
        // starting balance of 100000, income of 50000 and expenses of 30000 give 120000.
        val totalExpense = transactions.filter { it.dateEpochDay <= today && it.type == TransactionType.EXPENSE }
            .sumOf { it.amountCents }
        val reconciledBalance = checking.startingBalanceCents + totalIncome - totalExpense

        // Current month summaries
        val monthStart = AppDate.startOfMonth(today)
        val monthEnd = AppDate.endOfMonth(today)
        // Unlike the reconciled balance, this month window also includes future-dated entries
        // later in the month. That means monthIncome and monthExpense can already include
        // scheduled items.
        val currentMonthTx = transactions.filter { it.dateEpochDay in monthStart..monthEnd }
        val monthIncome = currentMonthTx.filter { it.type == TransactionType.INCOME }.sumOf { it.amountCents }
        val monthExpense = currentMonthTx.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amountCents }
        val monthNet = monthIncome - monthExpense

        val nextMonthStart = AppDate.firstOfNextMonth(today)
        // This is the number of days from today to the first of next month, never below 1.
        // Example: on the last day of a month the difference is 1, so the forecast covers exactly
        // tomorrow.
        val daysUntilNextMonth = (nextMonthStart - today).toInt().coerceAtLeast(1)

        // All four forecasts start from the same reconciled balance and the same bills and
        // transactions. They differ only in horizon tag and length.
        val nextWeekForecast = computeForecast(
            horizon = ForecastHorizon.NEXT_WEEK,
            startEpochDay = today,
            daysCount = 7,
            currentBalanceCents = reconciledBalance,
            account = checking,
            recurringBills = recurringBills,
            transactions = transactions
        )
        // This forecast ends on the first of next month because daysCount reaches exactly
        // nextMonthStart.
        val nextMonthForecast = computeForecast(
            horizon = ForecastHorizon.NEXT_MONTH,
            startEpochDay = today,
            daysCount = daysUntilNextMonth,
            currentBalanceCents = reconciledBalance,
            account = checking,
            recurringBills = recurringBills,
            transactions = transactions
        )
        // This covers one calendar month ahead, clamped to 28..31 days. It carries the same
        // NEXT_MONTH tag as nextMonthForecast, so the horizon value alone does not tell the two
        // apart.
        val monthlyForecast = computeForecast(
            horizon = ForecastHorizon.NEXT_MONTH,
            startEpochDay = today,
            daysCount = (AppDate.addMonths(today, 1) - today).toInt().coerceIn(28, 31),
            currentBalanceCents = reconciledBalance,
            account = checking,
            recurringBills = recurringBills,
            transactions = transactions
        )
        // This covers three calendar months ahead, clamped to 85..95 days.
        val threeMonthForecast = computeForecast(
            horizon = ForecastHorizon.THREE_MONTHS,
            startEpochDay = today,
            daysCount = (AppDate.addMonths(today, 3) - today).toInt().coerceIn(85, 95),
            currentBalanceCents = reconciledBalance,
            account = checking,
            recurringBills = recurringBills,
            transactions = transactions
        )

        // Category spending summary for the current month (mix logged + upcoming scheduled)
        val activeExpenseBills = recurringBills.filter { it.isActive && it.type == TransactionType.EXPENSE }
        val activeIncomeBills = recurringBills.filter { it.isActive && it.type == TransactionType.INCOME }
        // These monthly equivalents feed the goal surplus and activeBillsMonthlyCents. They are
        // not used for the per-category upcoming amounts, which are computed from actual due dates
        // below.
        val upcomingExpenseMonthly = activeExpenseBills.sumOf { monthlyEquivalentCents(it) }
        // Prefer recurring income bills, then a user-set steady income amount, then the monthly estimate.
        val steadyFromConfig = checking.steadyIncomeAmountCents.takeIf { it > 0L }?.let {
            // A steady paycheck amount is converted to a monthly figure by the account's helper,
            // according to incomeFrequency. A zero or negative amount skips this and leaves
            // steadyFromConfig null.
            CheckingAccount.monthlyEquivalentCents(it, checking.incomeFrequency)
        }
        // Monthly income follows this priority. Active income bills win even if their sum is
        // small. Otherwise the configured steady income is used, and otherwise the plain monthly
        // estimate.
        val upcomingIncomeMonthly = when {
            activeIncomeBills.isNotEmpty() ->
                activeIncomeBills.sumOf { monthlyEquivalentCents(it) }
            steadyFromConfig != null -> steadyFromConfig
            else -> checking.monthlyIncomeEstimateCents
        }

        // Compute which categories still have upcoming scheduled expenses this month
        val upcomingByCategory = mutableMapOf<ExpenseCategory, Long>()
        // For each active expense bill, this adds up the occurrences still to come after today but
        // within this month. The totals are kept per category.
        for (bill in activeExpenseBills) {
            var nextDue = bill.nextDueEpochDay
            var upcomingAmount = 0L
            // An overdue bill not paid today is counted once, as due tomorrow, but only if
            // tomorrow is still in this month. Its due date then moves one period forward.
            // Example: on a 30-day month's 15th, a bill due on the 12th adds its amount once. Note
            // that it is counted once no matter how many periods it is behind.
            if (nextDue <= today && bill.lastPaidEpochDay != today) {
                if (today + 1 <= monthEnd) upcomingAmount += bill.amountCents
                nextDue = FinanceRepository.advanceDueDate(nextDue, bill.frequency)
            } else if (nextDue == today && bill.lastPaidEpochDay == today) {
                nextDue = FinanceRepository.advanceDueDate(nextDue, bill.frequency)
            }
            var safety = 0
            // The walk stops at month end or after 64 steps, whichever comes first.
            while (nextDue <= monthEnd && safety < 64) {
                // Occurrences on or before today are stepped over without being counted.
                if (nextDue > today) {
                    upcomingAmount += bill.amountCents
                }
                nextDue = FinanceRepository.advanceDueDate(nextDue, bill.frequency)
                safety++
            }
            // This treats a bill as already logged if a recurring expense this month carries the
            // bill's name, compared without regard to case.
            val alreadyLoggedThisMonth = currentMonthTx.any {
                it.type == TransactionType.EXPENSE && it.isFromRecurring &&
                    it.title.equals(bill.name, ignoreCase = true)
            }
            // When no occurrence remains, nothing has been logged, and the bill is not yearly, its
            // monthly equivalent is used instead. Example: a weekly 1000 bill adds 4333. Yearly
            // bills with no occurrence left this month add nothing.
            if (upcomingAmount <= 0L && !alreadyLoggedThisMonth && bill.frequency != RecurrenceFrequency.YEARLY) {
                upcomingAmount = monthlyEquivalentCents(bill)
            }
            if (upcomingAmount > 0) {
                upcomingByCategory[bill.category] = (upcomingByCategory[bill.category] ?: 0L) + upcomingAmount
            }
        }

        // If two budgets share a category, associate keeps the last one's limit.
        val categoryLimitMap = categoryBudgets.associate { it.category to it.monthlyLimitCents }
        val spentByCategory = currentMonthTx
            .filter { it.type == TransactionType.EXPENSE }
            .groupBy { it.category }
            .mapValues { it.value.sumOf { tx -> tx.amountCents } }

        val allExpenseCategories = ExpenseCategory.expenseCategories()
        // This is the month's total of spent plus upcoming over every expense category. The floor
        // of 1 prevents division by zero in shareFraction, so an empty month gives every category
        // a share of 0.
        val projectedMonthTotal = allExpenseCategories.sumOf {
            (spentByCategory[it] ?: 0L) + (upcomingByCategory[it] ?: 0L)
        }.coerceAtLeast(1L)

        // A category is listed if it has spending, upcoming bills or a positive budget limit.
        // Categories are sorted by spent plus upcoming, largest first. Example: spent 20000 and
        // upcoming 5000 out of a total of 100000 gives a share of 0.25.
        val categorySummaries = allExpenseCategories
            .filter { (spentByCategory[it] ?: 0L) > 0L || (upcomingByCategory[it] ?: 0L) > 0L || (categoryLimitMap[it] ?: 0L) > 0L }
            .sortedByDescending { (spentByCategory[it] ?: 0L) + (upcomingByCategory[it] ?: 0L) }
            .map { category ->
                val spent = spentByCategory[category] ?: 0L
                val upcoming = upcomingByCategory[category] ?: 0L
                CategorySpendSummary(
                    category = category,
                    spentCents = spent,
                    upcomingBillsCents = upcoming,
                    budgetLimitCents = categoryLimitMap[category] ?: 0L,
                    shareFraction = ((spent + upcoming).toFloat() / projectedMonthTotal).coerceIn(0f, 1f)
                )
            }

        // Last six months history
        val history = buildMonthlyHistory(transactions, today, 5)

        // Goal overviews using steady surplus unless the user customized per-goal contributions
        val monthlySurplus = (upcomingIncomeMonthly - upcomingExpenseMonthly).coerceAtLeast(0L)
        // The surplus counts only when income exceeds bills. A zero surplus leaves goals without
        // explicit contributions with no completion estimate.
        val goalOverviews = goals.map { goal ->
            val remainingGoal = (goal.targetAmountCents - goal.currentSavedCents).coerceAtLeast(0L)
            val progress = if (goal.targetAmountCents > 0) {
                (goal.currentSavedCents.toFloat() / goal.targetAmountCents.toFloat()).coerceIn(0f, 1f)
            } else 0f

            // A goal's own monthly contribution wins. Otherwise the surplus is split evenly over
            // all goals, including completed ones and those with their own contribution. Example:
            // a 30000 surplus and 3 goals give 10000 each, with at least 1 cent per goal.
            val effectiveContribution = when {
                goal.monthlyContributionCents > 0L -> goal.monthlyContributionCents
                monthlySurplus > 0L -> (monthlySurplus / goals.size.coerceAtLeast(1)).coerceAtLeast(1L)
                else -> 0L
            }
            // Months remaining is a ceiling division. Example: 25000 remaining at 10000 per month
            // is (25000+9999)/10000 = 3. The value is null when there is no contribution to
            // project with.
            val projectedMonths = when {
                remainingGoal == 0L -> 0
                effectiveContribution > 0 ->
                    ((remainingGoal + effectiveContribution - 1) / effectiveContribution).toInt()
                else -> null
            }
            // A finished goal gets today as its completion day. An unprojectable goal gets null.
            val projectedEpochDay = projectedMonths?.let {
                if (it == 0) today else AppDate.addMonths(today, it)
            }
            GoalProjection(
                goal = goal,
                progressFraction = progress,
                remainingCents = remainingGoal,
                estimatedMonthsRemaining = projectedMonths,
                projectedCompletionEpochDay = projectedEpochDay
            )
        }

        // Loan balance tracking
        val loanSummaries = computeLoanSummaries(loans, transactions, recurringBills, today)
        // Only active loans enter the debt and paid totals, while loanSummaries keeps every loan.
        val activeLoans = loanSummaries.filter { it.loan.isActive }
        val totalLoanBalanceCents = activeLoans.sumOf { it.remainingBalanceCents }
        val totalLoanPaidCents = activeLoans.sumOf { it.totalPaidCents }

        return FinancialDashboardSnapshot(
            todayEpochDay = today,
            account = checking,
            currentCheckingBalanceCents = reconciledBalance,
            monthToDateIncomeCents = monthIncome,
            monthToDateExpenseCents = monthExpense,
            monthNetCashFlowCents = monthNet,
            firstOfNextMonthEpochDay = nextMonthStart,
            weeklyForecast = nextWeekForecast,
            firstOfNextMonthForecast = nextMonthForecast,
            monthlyForecast = monthlyForecast,
            threeMonthsForecast = threeMonthForecast,
            categoryBreakdown = categorySummaries,
            monthlyHistory = history,
            goalProjections = goalOverviews,
            loanSummaries = loanSummaries,
            totalLoanDebtCents = totalLoanBalanceCents,
            totalLoanPaidCents = totalLoanPaidCents,
            activeBillsCount = activeExpenseBills.size,
            activeBillsMonthlyCents = upcomingExpenseMonthly,
            activeIncomeMonthlyCents = upcomingIncomeMonthly
        )
    }

    /**
     * Builds a daily projection from today up to a chosen target date, limited to 1825 days.
     */
    fun buildCustomDateForecast(
        account: CheckingAccount,
        currentCheckingBalanceCents: Long,
        transactions: List<TransactionEntity>,
        recurringBills: List<RecurringBillEntity>,
        today: Long,
        targetEpochDay: Long
    ): CashFlowForecast {
        // The horizon is clamped to 1..1825 days. A target of today or in the past still yields a
        // one-day forecast. Example: a target 3000 days away is cut to 1825.
        val maxDays = 1825
        val days = (targetEpochDay - today).toInt().coerceIn(1, maxDays)
        return computeForecast(
            horizon = ForecastHorizon.CUSTOM,
            startEpochDay = today,
            daysCount = days,
            currentBalanceCents = currentCheckingBalanceCents,
            account = account,
            recurringBills = recurringBills,
            transactions = transactions
        )
    }

    /**
     * Builds one continuous running-balance ledger that combines actual past transactions and
     * upcoming bill/payment events, with steady paychecks filled in when nothing upcoming brings income.
     */
    fun buildUnifiedLedgerTimeline(
        account: CheckingAccount,
        transactions: List<TransactionEntity>,
        recurringBills: List<RecurringBillEntity>,
        today: Long = AppDate.todayEpochDay(),
        endEpochDay: Long = AppDate.addMonths(today, 1)
    ): UnifiedLedgerTimeline {
        // Past entries are ordered by date, then creation time, then id. This gives same-day
        // entries a fixed replay order and therefore stable running balances.
        val pastTransactions = transactions
            .filter { it.dateEpochDay <= today }
            .sortedWith(
                compareBy<TransactionEntity> { it.dateEpochDay }
                    .thenBy { it.createdAtMillis }
                    .thenBy { it.id }
            )

        val upcomingItems = mutableListOf<RawUpcomingItem>()
        // When the end day is not after today, no upcoming items are built and the ledger holds
        // only past entries.
        if (endEpochDay > today) {
            var sawUpcomingIncome = false

            // This adds one bill occurrence and marks that scheduled income exists if the bill is
            // income. The list size in the key keeps two occurrences of the same bill on the same
            // day distinct.
            fun addRecurringOccurrence(bill: RecurringBillEntity, epochDay: Long) {
                if (bill.type == TransactionType.INCOME) sawUpcomingIncome = true
                upcomingItems.add(
                    RawUpcomingItem(
                        uniqueKey = "bill_${bill.id}_${epochDay}_${upcomingItems.size}",
                        title = bill.name,
                        amountCents = bill.amountCents,
                        type = bill.type,
                        category = bill.category,
                        dateEpochDay = epochDay,
                        notes = "Scheduled ${bill.frequency.label.lowercase()}" +
                            if (bill.autoPay) " • Auto-pay" else "",
                        isAutoPay = bill.autoPay,
                        payee = bill.payee
                    )
                )
            }

            for (bill in recurringBills.filter { it.isActive }) {
                var occurrence = bill.nextDueEpochDay
                val alreadyLoggedToday = bill.lastPaidEpochDay == today

                // A due bill that was skipped is placed in the immediate future, not erased.
                if (occurrence <= today && !alreadyLoggedToday) {
                    if (today + 1 <= endEpochDay) addRecurringOccurrence(bill, today + 1)
                    occurrence = FinanceRepository.advanceDueDate(occurrence, bill.frequency)
                } else if (occurrence == today && alreadyLoggedToday) {
                    // A bill paid today skips today's occurrence, because it already appears among
                    // the past transactions.
                    occurrence = FinanceRepository.advanceDueDate(occurrence, bill.frequency)
                }

                var safety = 0
                // Occurrences are listed up to and including endEpochDay, with at most 2000 steps
                // per bill. Occurrences on or before today are stepped over.
                while (occurrence <= endEpochDay && safety < 2000) {
                    if (occurrence > today) addRecurringOccurrence(bill, occurrence)
                    occurrence = FinanceRepository.advanceDueDate(occurrence, bill.frequency)
                    safety++
                }
            }

            // User-entered transactions dated after today and up to endEpochDay become upcoming
            // items. Their keys are based on the transaction id.
            transactions
                .filter { it.dateEpochDay in (today + 1)..endEpochDay }
                .forEach { tx ->
                    if (tx.type == TransactionType.INCOME) sawUpcomingIncome = true
                    upcomingItems.add(
                        RawUpcomingItem(
                            uniqueKey = "future_tx_${tx.id}",
                            title = tx.title,
                            amountCents = tx.amountCents,
                            type = tx.type,
                            category = tx.category,
                            dateEpochDay = tx.dateEpochDay,
                            notes = tx.notes.ifBlank { "Scheduled entry" },
                            isAutoPay = tx.isFromRecurring,
                            sourceTransaction = tx,
                            payee = tx.payee
                        )
                    )
                }

            // Without any upcoming income, project steady paychecks from the account settings.
            if (!sawUpcomingIncome) {
                // The paycheck source is the steady amount if positive, else the monthly estimate
                // if positive. When neither is positive, no paychecks are added.
                var paycheckAmount = account.steadyIncomeAmountCents.takeIf { it > 0L }
                    ?: account.monthlyIncomeEstimateCents.takeIf { it > 0L }
                    ?: 0L
                if (paycheckAmount > 0L) {
                    // Pay intervals are fixed day counts, so monthly pay falls every 30 days
                    // rather than on a calendar date.
                    val stepDays = when (account.incomeFrequency) {
                        RecurrenceFrequency.WEEKLY -> 7L
                        RecurrenceFrequency.BIWEEKLY -> 14L
                        RecurrenceFrequency.MONTHLY -> 30L
                        RecurrenceFrequency.YEARLY -> 365L
                    }
                    // A positive steady amount is used per paycheck as it stands. Otherwise the
                    // monthly estimate is scaled to one paycheck. Example: a weekly 520000
                    // estimate gives 520000*12/52 = 120000. For yearly pay it gives twelve times
                    // the monthly figure.
                    paycheckAmount = account.steadyIncomeAmountCents.takeIf { it > 0L }
                        ?: when (account.incomeFrequency) {
                            RecurrenceFrequency.WEEKLY -> paycheckAmount * 12 / 52
                            RecurrenceFrequency.BIWEEKLY -> paycheckAmount * 12 / 26
                            RecurrenceFrequency.MONTHLY -> paycheckAmount
                            RecurrenceFrequency.YEARLY -> paycheckAmount * 12
                        }

                    // The first paycheck falls one interval after today, never on today. The
                    // strictly rising cursor keeps each steady_pay key unique.
                    var cursor = today + stepDays
                    var safety = 0
                    while (cursor <= endEpochDay && safety < 2000) {
                        upcomingItems.add(
                            RawUpcomingItem(
                                uniqueKey = "steady_pay_$cursor",
                                title = "${account.incomeFrequency.label} Paycheck",
                                amountCents = paycheckAmount,
                                type = TransactionType.INCOME,
                                category = ExpenseCategory.PAYCHECK,
                                dateEpochDay = cursor,
                                notes = "Steady ${account.incomeFrequency.label.lowercase()} income",
                                isAutoPay = true
                            )
                        )
                        cursor += stepDays
                        safety++
                    }
                }
            }
        }

        // Upcoming items are ordered by date, with income before expenses on the same day, then by
        // title. Same-day pay is therefore applied before that day's bills in the projected
        // balance.
        val orderedUpcoming = upcomingItems.sortedWith(
            compareBy<RawUpcomingItem> { it.dateEpochDay }
                .thenBy { if (it.type == TransactionType.INCOME) 0 else 1 }
                .thenBy { it.title }
        )

        // The ledger replays every past entry from the account's starting balance. After the past
        // entries, runningBalance is the balance as of today.
        var runningBalance = account.startingBalanceCents
        val timeline = ArrayList<UnifiedLedgerEntry>(pastTransactions.size + orderedUpcoming.size)
        pastTransactions.forEach { tx ->
            val before = runningBalance
            // Any type other than INCOME is subtracted.
            runningBalance = if (tx.type == TransactionType.INCOME) {
                runningBalance + tx.amountCents
            } else {
                runningBalance - tx.amountCents
            }
            timeline.add(
                UnifiedLedgerEntry(
                    key = "tx_${tx.id}",
                    title = tx.title,
                    amountCents = tx.amountCents,
                    type = tx.type,
                    category = tx.category,
                    dateEpochDay = tx.dateEpochDay,
                    notes = tx.notes,
                    isUpcoming = false,
                    isAutoPay = tx.isFromRecurring,
                    balanceBeforeCents = before,
                    balanceAfterCents = runningBalance,
                    sourceTransaction = tx,
                    payee = tx.payee
                )
            )
        }

        // The projection continues from today's balance, so the upcoming entries carry on the same
        // running total.
        var projectedBalance = runningBalance
        orderedUpcoming.forEach { source ->
            val before = projectedBalance
            projectedBalance = if (source.type == TransactionType.INCOME) {
                projectedBalance + source.amountCents
            } else {
                projectedBalance - source.amountCents
            }
            timeline.add(
                UnifiedLedgerEntry(
                    key = source.uniqueKey,
                    title = source.title,
                    amountCents = source.amountCents,
                    type = source.type,
                    category = source.category,
                    dateEpochDay = source.dateEpochDay,
                    notes = source.notes,
                    isUpcoming = true,
                    isAutoPay = source.isAutoPay,
                    balanceBeforeCents = before,
                    balanceAfterCents = projectedBalance,
                    sourceTransaction = source.sourceTransaction,
                    payee = source.payee
                )
            )
        }

        // asReversed returns a reversed view of timeline rather than a sorted copy. Newest-first
        // therefore means the reverse of replay order.
        return UnifiedLedgerTimeline(
            startEpochDay = today,
            endEpochDay = endEpochDay,
            currentCheckingBalanceCents = runningBalance,
            projectedEndBalanceCents = projectedBalance,
            entriesNewestFirst = timeline.asReversed()
        )
    }

    /**
     * Core projection engine. Walks future days and replays recurring bills and scheduled future
     * transactions as dated events. When nothing scheduled brings income, steady paychecks from the
     * account settings are added. The seasonal multiplier of the end month is reported alongside.
     */
    private fun computeForecast(
        horizon: ForecastHorizon,
        startEpochDay: Long,
        daysCount: Int,
        currentBalanceCents: Long,
        account: CheckingAccount,
        recurringBills: List<RecurringBillEntity>,
        transactions: List<TransactionEntity>
    ): CashFlowForecast {
        // The day walk covers startEpochDay+1 through endEpochDay, which is daysCount future days.
        // Events are only added within that same range.
        val endEpochDay = startEpochDay + daysCount

        // Calendar of future events keyed by epoch day
        val futureEvents = mutableMapOf<Long, MutableList<FutureLedgerEvent>>()
        var scheduledIncome = 0L
        var scheduledIncomeHits = 0
        var scheduledExpense = 0L
        var scheduledExpenseHits = 0

        // Every event must go through this helper. That keeps the income and expense totals in
        // step with the calendar used for the daily points.
        fun addFutureEvent(epochDay: Long, event: FutureLedgerEvent) {
            futureEvents.getOrPut(epochDay) { mutableListOf() }.add(event)
            if (event.type == TransactionType.INCOME) {
                scheduledIncome += event.amountCents
                scheduledIncomeHits += 1
            } else {
                scheduledExpense += event.amountCents
                scheduledExpenseHits += 1
            }
        }

        // 1. Recurring bills projected across the horizon
        for (bill in recurringBills.filter { it.isActive }) {
            // A bill counts as paid today when lastPaidEpochDay equals the forecast's start day.
            var epochDay = bill.nextDueEpochDay
            val alreadyLoggedToday = bill.lastPaidEpochDay == startEpochDay
            // An overdue unpaid bill becomes a single event tomorrow, then advances one period.
            // These are the same rules the ledger timeline and category summary use.
            if (epochDay <= startEpochDay && !alreadyLoggedToday) {
                if (startEpochDay + 1 <= endEpochDay) {
                    addFutureEvent(
                        startEpochDay + 1,
                        FutureLedgerEvent(
                            title = bill.name,
                            category = bill.category,
                            type = bill.type,
                            amountCents = bill.amountCents,
                            isAutoPay = bill.autoPay,
                            payee = bill.payee
                        )
                    )
                }
                epochDay = FinanceRepository.advanceDueDate(epochDay, bill.frequency)
            } else if (epochDay == startEpochDay && alreadyLoggedToday) {
                // A bill paid on the start day skips that occurrence, because it is already in the
                // reconciled balance.
                epochDay = FinanceRepository.advanceDueDate(epochDay, bill.frequency)
            }

            var safety = 0
            // Each bill is projected through endEpochDay with at most 2000 steps. Past and
            // start-day occurrences are stepped over.
            while (epochDay <= endEpochDay && safety < 2000) {
                if (epochDay > startEpochDay) {
                    addFutureEvent(
                        epochDay,
                        FutureLedgerEvent(
                            title = bill.name,
                            category = bill.category,
                            type = bill.type,
                            amountCents = bill.amountCents,
                            isAutoPay = bill.autoPay,
                            payee = bill.payee
                        )
                    )
                }
                epochDay = FinanceRepository.advanceDueDate(epochDay, bill.frequency)
                safety++
            }
        }

        // 2. Scheduled future transactions entered by the user
        transactions
            .filter { it.dateEpochDay in (startEpochDay + 1)..endEpochDay }
            .forEach { tx ->
                addFutureEvent(
                    tx.dateEpochDay,
                    FutureLedgerEvent(
                        title = tx.title,
                        category = tx.category,
                        type = tx.type,
                        amountCents = tx.amountCents,
                        isAutoPay = tx.isFromRecurring,
                        payee = tx.payee
                    )
                )
            }

        // 3. Steady income fallback when no scheduled event brings income
        val hasScheduledIncome = scheduledIncome != 0L
        // The fallback applies when the scheduled income sums to exactly zero. Income events of
        // zero amount therefore do not suppress it.
        if (!hasScheduledIncome) {
            var paycheckAmount = account.steadyIncomeAmountCents.takeIf { it > 0L }
                ?: account.monthlyIncomeEstimateCents.takeIf { it > 0L }
                ?: 0L
            if (paycheckAmount > 0L) {
                val stepDays = when (account.incomeFrequency) {
                    RecurrenceFrequency.WEEKLY -> 7L
                    RecurrenceFrequency.BIWEEKLY -> 14L
                    RecurrenceFrequency.MONTHLY -> 30L
                    RecurrenceFrequency.YEARLY -> 365L
                }
                // This is the same per-paycheck scaling as in the ledger timeline. Example: a
                // biweekly 260000 monthly estimate gives 260000*12/26 = 120000.
                paycheckAmount = account.steadyIncomeAmountCents.takeIf { it > 0L }
                    ?: when (account.incomeFrequency) {
                        RecurrenceFrequency.WEEKLY -> paycheckAmount * 12 / 52
                        RecurrenceFrequency.BIWEEKLY -> paycheckAmount * 12 / 26
                        RecurrenceFrequency.MONTHLY -> paycheckAmount
                        RecurrenceFrequency.YEARLY -> paycheckAmount * 12
                    }

                var cursor = startEpochDay + stepDays
                var safety = 0
                while (cursor <= endEpochDay && safety < 2000) {
                    // Paychecks go through addFutureEvent, so they count in expectedIncomeCents
                    // and incomeEventCount.
                    addFutureEvent(
                        cursor,
                        FutureLedgerEvent(
                            title = "${account.incomeFrequency.label} Paycheck",
                            category = ExpenseCategory.PAYCHECK,
                            type = TransactionType.INCOME,
                            amountCents = paycheckAmount,
                            isAutoPay = true
                        )
                    )
                    cursor += stepDays
                    safety++
                }
            }
        }

        // Walk the horizon day by day, applying the scheduled events of each day
        var runningBalance = currentBalanceCents
        val points = ArrayList<ForecastDayPoint>()
        val futureDays = ArrayList<FutureLedgerDay>()
        
        // The first point is today's balance with no change, so the point list has daysCount+1
        // entries.
        points.add(
            ForecastDayPoint(
                epochDay = startEpochDay,
                projectedBalanceCents = runningBalance,
                scheduledDeltaCents = 0L,
                scheduledEventLabel = "Today"
            )
        )

        // Income is listed before expenses for each day. Only the day's net total changes the
        // running balance.
        for (dayIndex in 1..daysCount) {
            val day = startEpochDay + dayIndex
            val events = futureEvents[day] ?: emptyList()
            // Income first, then expenses, within the same day.
            val sortedEvents = events.sortedBy { if (it.type == TransactionType.INCOME) 0 else 1 }

            var dayNet = 0L

            // Net effect of the day's events.
            sortedEvents.forEach { event ->
                val effect = if (event.type == TransactionType.INCOME) event.amountCents else -event.amountCents
                dayNet += effect
            }

            // runningBefore is kept so each FutureLedgerDay shows the balance before and after
            // that day's events.
            val runningBefore = runningBalance
            runningBalance += dayNet

            // Event titles are joined into one label. A day with no events gets a null label.
            val sourcesLabel = sortedEvents.joinToString(", ") { it.title }
            points.add(
                ForecastDayPoint(
                    epochDay = day,
                    projectedBalanceCents = runningBalance,
                    scheduledDeltaCents = dayNet,
                    scheduledEventLabel = sourcesLabel.ifBlank { null }
                )
            )

            futureDays.add(
                FutureLedgerDay(
                    epochDay = day,
                    startingBalanceCents = runningBefore,
                    endingBalanceCents = runningBalance,
                    netDeltaCents = dayNet,
                    events = sortedEvents
                )
            )
        }

        val projectedNetCashFlowCents = scheduledIncome - scheduledExpense
        // The end balance comes from the event totals. It equals the final running balance because
        // every event lies on a walked day.
        val projectedEnd = currentBalanceCents + projectedNetCashFlowCents

        // The seasonal factor depends only on the month of the end day. It is reported but not
        // applied, and projectedVariableSpendCents stays 0, so balances are unaffected.
        val forecastMonth = AppDate.monthOf(endEpochDay)
        val seasonalFactor = SeasonalTrendModel.forMonth(forecastMonth)

        return CashFlowForecast(
            horizon = horizon,
            startEpochDay = startEpochDay,
            endEpochDay = endEpochDay,
            startingBalanceCents = currentBalanceCents,
            expectedIncomeCents = scheduledIncome,
            incomeEventCount = scheduledIncomeHits,
            scheduledBillsCents = scheduledExpense,
            billEventCount = scheduledExpenseHits,
            projectedVariableSpendCents = 0L,
            seasonalMultiplier = seasonalFactor.multiplier,
            seasonalNote = "Real cash flow (scheduled bills & income only)",
            projectedEndBalanceCents = projectedEnd,
            netChangeCents = projectedNetCashFlowCents,
            dailyPoints = points,
            futureDays = futureDays
        )
    }

    private fun buildMonthlyHistory(
        transactions: List<TransactionEntity>,
        today: Long,
        monthsBack: Int
    ): List<MonthlyCashFlowBar> {
        val currentMonthStart = AppDate.startOfMonth(today)
        val buckets = ArrayList<MonthlyCashFlowBar>()
        // Buckets run from monthsBack months ago up to the current month, so bars come oldest
        // first. There are monthsBack+1 of them, six for the call with 5. The current month's bar
        // includes future-dated entries within it.
        for (i in monthsBack downTo 0) {
            val start = AppDate.addMonths(currentMonthStart, -i, 1)
            val end = AppDate.endOfMonth(start)
            val year = AppDate.yearOf(start)
            val month = AppDate.monthOf(start)
            val monthTransactions = transactions.filter { it.dateEpochDay in start..end }
            val income = monthTransactions.filter { it.type == TransactionType.INCOME }.sumOf { it.amountCents }
            val expense = monthTransactions.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amountCents }
            buckets.add(
                MonthlyCashFlowBar(
                    year = year,
                    month1Based = month,
                    label = AppDate.formatMonthShort(month),
                    incomeCents = income,
                    expenseCents = expense,
                    netCents = income - expense,
                    seasonalMultiplier = SeasonalTrendModel.forMonth(month).multiplier
                )
            )
        }
        return buckets
    }

    /**
     * Integer division truncates. Example: a weekly 1000 bill becomes 52000/12 = 4333, and a
     * yearly 1000 bill becomes 83.
     */
    private fun monthlyEquivalentCents(bill: RecurringBillEntity): Long {
        return when (bill.frequency) {
            RecurrenceFrequency.WEEKLY -> bill.amountCents * 52 / 12
            RecurrenceFrequency.BIWEEKLY -> bill.amountCents * 26 / 12
            RecurrenceFrequency.MONTHLY -> bill.amountCents
            RecurrenceFrequency.YEARLY -> bill.amountCents / 12
        }
    }

    /**
     * Reconstructs running balances for a newest-first transaction list.
     * Uses the same replay order as the unified ledger (oldest first internally, then maps back).
     */
    fun computeRunningBalances(
        startingBalanceCents: Long,
        transactionsNewestFirst: List<TransactionEntity>
    ): Map<Long, RunningBalanceEntry> {
        // The input must be newest first. It is replayed oldest first from the starting balance,
        // so the map's iteration order is oldest first. Example: starting at 1000, an income of
        // 500 then an expense of 200 give (1000, 1500) and (1500, 1300). A repeated id keeps its
        // first position but takes the later values.
        var runningBalance = startingBalanceCents
        val out = LinkedHashMap<Long, RunningBalanceEntry>(transactionsNewestFirst.size)
        for (tx in transactionsNewestFirst.asReversed()) {
            val before = runningBalance
            runningBalance = if (tx.type == TransactionType.INCOME) {
                runningBalance + tx.amountCents
            } else {
                runningBalance - tx.amountCents
            }
            out[tx.id] = RunningBalanceEntry(before, runningBalance)
        }
        return out
    }

    /** Normalizes labels so bills and ledger rows can be matched to the same loan. */
    private fun normalizeLoanTitle(raw: String): String {
        // Titles are lowercased, any character outside a–z, 0–9 and space becomes a space, and
        // runs of spaces collapse to one. Example: "Car-Loan #2" becomes "car loan 2".
        return raw.trim()
            .lowercase()
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun stripLoanSuffixWords(normalized: String): String {
        // Generic payment words are removed so only the distinguishing part of a name is compared.
        // Example: "car loan payment" becomes "car".
        val drop = setOf("loan", "payment", "bill", "pay", "autopay", "auto")
        return normalized.split(" ")
            .filter { it.isNotBlank() && it !in drop }
            .joinToString(" ")
            .trim()
    }

    /** Matches normalized titles by equality or containment, then again without generic loan words. */
    fun doesTitleMatchLoan(entryTitle: String, loanName: String): Boolean {
        val t = normalizeLoanTitle(entryTitle)
        val loan = normalizeLoanTitle(loanName)
        // Blank names never match, including titles made only of punctuation.
        if (t.isBlank() || loan.isBlank()) return false
        if (t == loan) return true
        // The length minimums keep very short strings from matching by containment. A loan name
        // must have at least 3 characters to be found inside a title, and a title needs at least 4
        // to be found inside a loan name.
        if (loan.length >= 3 && t.contains(loan)) return true
        if (t.length >= 4 && loan.contains(t)) return true

        val loanCore = stripLoanSuffixWords(loan)
        val titleCore = stripLoanSuffixWords(t)
        // A second pass compares the cores with generic words removed, and requires a loan core of
        // at least 4 characters. Example: loan "Honda Loan" and title "Honda Payment" both reduce
        // to "honda" and match, though neither full name contains the other.
        if (loanCore.length >= 4 && titleCore.isNotBlank()) {
            if (titleCore == loanCore) return true
            if (titleCore.contains(loanCore) || (titleCore.length >= 4 && loanCore.contains(titleCore))) return true
        }
        return false
    }

    fun findMatchingLoanId(
        entryTitle: String,
        loans: List<LoanEntity>,
        explicitLoanId: Long? = null,
        entryPayee: String = ""
    ): Long? {
        // An explicit id is honored whenever that loan exists, active or not. Title matching only
        // considers active loans, and when several match, the one with the longest name wins.
        if (explicitLoanId != null && loans.any { it.id == explicitLoanId }) return explicitLoanId
        val combined = "$entryTitle $entryPayee".trim()
        return loans
            .filter { it.isActive && doesTitleMatchLoan(combined, it.name) }
            .maxByOrNull { it.name.length }
            ?.id
    }

    /**
     * Matches expense transactions and bills to loan accounts by explicit links or title match.
     */
    fun computeLoanSummaries(
        loans: List<LoanEntity>,
        transactions: List<TransactionEntity>,
        recurringBills: List<RecurringBillEntity>,
        today: Long = AppDate.todayEpochDay()
    ): List<LoanSummary> {
        if (loans.isEmpty()) return emptyList()
        // Only expenses dated today or earlier count as payments. Sorting newest first makes each
        // loan's matched list newest first as well.
        val expenses = transactions.filter {
            it.type == TransactionType.EXPENSE && it.dateEpochDay <= today
        }.sortedByDescending { it.dateEpochDay }
        val paymentsByLoan = mutableMapOf<Long, MutableList<TransactionEntity>>()

        for (tx in expenses) {
            val searchable = "${tx.title} ${tx.payee}".trim()
            val linkedId = tx.loanId
            // Prefer the entry's explicit link when it points at a real loan.
            val loanId = if (linkedId != null && loans.any { it.id == linkedId }) {
                linkedId
            } else {
                loans
                    .filter { doesTitleMatchLoan(searchable, it.name) }
                    .maxByOrNull { it.name.length }
                    ?.id
            } ?: continue
            val loan = loans.firstOrNull { it.id == loanId } ?: continue
            // Explicitly linked payments are kept even if dated before the loan was created. Title
            // matches dated before the loan's creation day are dropped.
            if (linkedId != null && linkedId == loan.id) {
                // Explicitly tagged payments may predate the loan row; title matches may not.
            } else if (tx.dateEpochDay < loan.createdAtEpochDay) {
                continue
            }
            paymentsByLoan.getOrPut(loanId) { mutableListOf() }.add(tx)
        }

        val expenseBills = recurringBills.filter { it.isActive && it.type == TransactionType.EXPENSE }
        return loans.map { loan ->
            val payments = paymentsByLoan[loan.id] ?: emptyList()
            // The remaining balance never goes below zero. The paid fraction is 0 for loans
            // without a positive starting balance. Example: a 1000000 loan with 250000 paid leaves
            // 750000 and a fraction of 0.25.
            val paid = payments.sumOf { it.amountCents }
            val remaining = (loan.startingBalanceCents - paid).coerceAtLeast(0L)
            val fraction = if (loan.startingBalanceCents > 0) {
                (paid.toFloat() / loan.startingBalanceCents.toFloat()).coerceIn(0f, 1f)
            } else 0f
            // The next bill is the active expense bill linked to this loan, or matching its name,
            // with the earliest due day.
            val nextBill = expenseBills
                .filter { bill ->
                    val label = "${bill.name} ${bill.payee}".trim()
                    bill.loanId == loan.id || doesTitleMatchLoan(label, loan.name)
                }
                .minByOrNull { it.nextDueEpochDay }
            // The balance after the next bill is floored at zero. With no bill, it equals the
            // current remaining balance.
            val projected = if (nextBill != null) {
                (remaining - nextBill.amountCents).coerceAtLeast(0L)
            } else remaining
            LoanSummary(
                loan = loan,
                totalPaidCents = paid,
                remainingBalanceCents = remaining,
                paidFraction = fraction,
                matchedPaymentCount = payments.size,
                matchedTransactions = payments,
                nextScheduledBill = nextBill,
                projectedBalanceAfterNextCents = projected
            )
        }
    }

    /**
     * This holds one upcoming ledger item before sorting and balance assignment. sourceTransaction
     * is set only for user-entered future transactions, not for bill occurrences or steady
     * paychecks.
     */
    private data class RawUpcomingItem(
        val uniqueKey: String,
        val title: String,
        val amountCents: Long,
        val type: TransactionType,
        val category: ExpenseCategory,
        val dateEpochDay: Long,
        val notes: String,
        val isAutoPay: Boolean,
        val sourceTransaction: TransactionEntity? = null,
        val payee: String = ""
    )
}
