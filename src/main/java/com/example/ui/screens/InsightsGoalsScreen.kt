/*
 * Goals, category budgets, loans and the monthly history in one scrollable list. The goal and loan
 * rows are drawn by GoalItemContent and LoanItemContent, which write the chosen row into the
 * screen's MutableState holders; the editors and the contribute / payment dialogs open from those
 * holders. Every change is reported through the callbacks; nothing is stored here.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity
import com.example.data.model.ExpenseCategory
import com.example.domain.CategorySpendSummary
import com.example.domain.GoalProjection
import com.example.domain.LoanSummary
import com.example.domain.MonthlyCashFlowBar
import com.example.ui.components.AmountField
import com.example.ui.components.AppDatePickerDialog
import com.example.ui.components.centsToInput
import com.example.ui.theme.ExpenseCoral
import com.example.ui.theme.IncomeGreen
import com.example.ui.theme.monoAmountMedium
import com.example.ui.viewmodel.MainUiData
import com.example.util.AppDate
import com.example.util.CurrencyFormat
import kotlin.math.roundToInt

/**
 * Lists goals, category budgets, loans and the monthly history. onSaveGoal and onSaveLoan receive
 * id 0 for a new row and the existing id for an edit. refreshToken is bumped by the dashboard's
 * "add goal" shortcut; each new value opens the goal editor in add mode once.
 */
@Composable
fun InsightsGoalsScreen(
    data: MainUiData,
    onSaveGoal: (
        id: Long,
        title: String,
        targetAmountCents: Long,
        currentSavedCents: Long,
        targetEpochDay: Long,
        monthlyContributionCents: Long
    ) -> Unit,
    onContributeGoal: (goal: FinancialGoalEntity, amountCents: Long, deductFromChecking: Boolean) -> Unit,
    onDeleteGoal: (Long) -> Unit,
    onSetBudgetLimit: (category: ExpenseCategory, limitCents: Long) -> Unit,
    onShowExportSheet: () -> Unit,
    onSaveLoan: (
        id: Long,
        name: String,
        lender: String,
        startingBalanceCents: Long,
        monthlyPaymentCents: Long,
        category: ExpenseCategory,
        alsoCreateRecurringBill: Boolean,
        nextDueEpochDay: Long,
        autoPay: Boolean,
        createdAtEpochDay: Long
    ) -> Unit,
    onMakeLoanPayment: (loan: LoanEntity, amountCents: Long) -> Unit,
    onDeleteLoan: (Long) -> Unit,
    refreshToken: Int,
    modifier: Modifier = Modifier
) {
    // Plain MutableState holders, because the row classes write into them directly.
    val editingGoal = remember { mutableStateOf<FinancialGoalEntity?>(null) }
    // The editor opens on this flag alone, while editingGoal decides the mode: null means a new
    // goal saved with id 0, a non-null entity means an edit of that goal's id.
    val showGoalEditor = remember { mutableStateOf(false) }
    // A non-null goal here keeps the contribution dialog open; dismissing the dialog or confirming
    // a contribution sets it back to null.
    val contributingGoal = remember { mutableStateOf<FinancialGoalEntity?>(null) }
    // Holds a LoanSummary rather than the bare loan, because the editor reads nextScheduledBill
    // from it to decide whether to offer the recurring-bill switch.
    val editingLoan = remember { mutableStateOf<LoanSummary?>(null) }
    val showLoanEditor = remember { mutableStateOf(false) }
    // A non-null summary keeps the payment dialog open; it is cleared on dismiss and after a
    // payment is passed to onMakeLoanPayment.
    val payingLoan = remember { mutableStateOf<LoanSummary?>(null) }
    // Category whose limit is being edited; null keeps the limit dialog closed.
    var budgetCategory by remember { mutableStateOf<ExpenseCategory?>(null) }

    // The last token handled survives leaving and restoring the tab, so coming back to the tab
    // does not reopen the editor for a token already handled.
    var handledRefreshToken by rememberSaveable { mutableIntStateOf(0) }
    // The effect restarts for each new refreshToken value, and the comparison skips a token that
    // was already handled. Example: the first composition sees token 0 and handled 0, so nothing
    // opens; a bump to 1 opens the editor and records 1; leaving and returning with token still 1
    // restores handled as 1, so the editor stays closed.
    LaunchedEffect(refreshToken) {
        if (refreshToken != handledRefreshToken) {
            handledRefreshToken = refreshToken
            // Cleared so the shortcut always opens add mode, even if an earlier edit left a goal
            // in the holder.
            editingGoal.value = null
            showGoalEditor.value = true
        }
    }

    // The lists below are read from this one snapshot, so all sections of one composition show the
    // same state.
    val snapshot = data.snapshot
    val goals = snapshot.goalProjections
    val loans = snapshot.loanSummaries

    // The list is capped at 720dp wide; the Box's TopCenter alignment keeps it centred when the
    // screen is wider.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Items come in a fixed order: heading, goals, category budgets, loans, monthly history,
        // then a trailing spacer.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
                .testTag("insights_list"),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Screen heading with the export action; the text column takes the weight so the
            // button stays at the right edge.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Goals & Insights",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "Savings goals, budgets, loans and monthly trends",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Only calls onShowExportSheet; no state held by this screen changes.
                    OutlinedButton(
                        onClick = onShowExportSheet,
                        modifier = Modifier.testTag("export_report_button")
                    ) {
                        Icon(Icons.Rounded.IosShare, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Export")
                    }
                }
            }

            // The add action clears editingGoal before raising the flag, so the editor starts
            // blank and saves with id 0.
            item {
                SectionHeader(
                    title = "Savings Goals",
                    actionLabel = "Add Goal",
                    actionTag = "add_goal_button",
                    onAction = {
                        editingGoal.value = null
                        showGoalEditor.value = true
                    }
                )
            }
            // With no goals a single hint item replaces the rows; the Add Goal button above still
            // works.
            if (goals.isEmpty()) {
                item {
                    Text(
                        "No goals yet. Add one to track your savings progress.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Keys carry a prefix so a goal and a loan with the same id never collide.
                val goalContent = GoalItemContent(goals, editingGoal, showGoalEditor, onDeleteGoal, contributingGoal)
                // Uses the count-based items overload, so the key and content type are
                // index-to-value functions built over the same goals list. Keys such as goal_7
                // keep a row's state attached to its goal when the list order changes; every
                // content type is null.
                items(
                    count = goals.size,
                    key = GoalItemKey({ "goal_${(it as GoalProjection).goal.id}" }, goals),
                    contentType = GoalItemContentType(GoalNullContentType, goals)
                ) { index -> goalContent(this, index) }
            }

            // Set Limit opens the dialog on the first expense category; the chips inside let the
            // user move to any other category.
            item {
                SectionHeader(
                    title = "Category Budgets",
                    actionLabel = "Set Limit",
                    actionTag = "set_budget_button",
                    onAction = { budgetCategory = ExpenseCategory.expenseCategories().first() }
                )
            }
            // The hint appears only when there is no breakdown; limits can still be set from the
            // header button.
            if (snapshot.categoryBreakdown.isEmpty()) {
                item {
                    Text(
                        "No spending this month yet. Set a monthly limit for any category.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // LazyColumn rejects duplicate keys, so the breakdown must hold each category at
                // most once for the budget_ keys to work.
                items(snapshot.categoryBreakdown, key = { "budget_${it.category.name}" }) { summary ->
                    CategoryBudgetRow(summary = summary, onClick = { budgetCategory = summary.category })
                }
            }

            // Same pattern as the goal header: editingLoan is cleared first, so the editor opens
            // in add mode and saves with id 0.
            item {
                SectionHeader(
                    title = "Loans & Debt",
                    actionLabel = "Add Loan",
                    actionTag = "add_loan_button",
                    onAction = {
                        editingLoan.value = null
                        showLoanEditor.value = true
                    }
                )
            }
            // With no loans a single hint item replaces the loan rows.
            if (loans.isEmpty()) {
                item {
                    Text(
                        "No loans tracked. Add one to follow what is paid and what remains.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // The content object receives the same holders the dialogs below read, which is
                // how a tap on a row opens the editor or payment dialog.
                val loanContent = LoanItemContent(loans, onDeleteLoan, editingLoan, showLoanEditor, payingLoan)
                // Keys such as loan_3 follow the loan id; the goal_ and loan_ prefixes keep the
                // two sections' keys apart.
                items(
                    count = loans.size,
                    key = LoanItemKey({ "loan_${(it as LoanSummary).loan.id}" }, loans),
                    contentType = LoanItemContentType(LoanNullContentType, loans)
                ) { index -> loanContent(this, index) }
            }

            // The whole history is one lazy item; the card lays out all months itself.
            item {
                MonthlyHistoryCard(history = snapshot.monthlyHistory)
            }

            // 80dp of empty space after the history card, on top of the 12dp vertical content
            // padding.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    // Dialogs are composed after the list, outside the Box. The editor closes only from its own
    // onSave or dismiss; a failed validation never calls onSave, so the dialog stays open with its
    // message.
    if (showGoalEditor.value) {
        GoalEditorDialog(
            goal = editingGoal.value,
            onDismiss = { showGoalEditor.value = false },
            onSave = { id, title, target, saved, targetDay, monthly ->
                onSaveGoal(id, title, target, saved, targetDay, monthly)
                showGoalEditor.value = false
            }
        )
    }

    // The goal passed on is the entity captured when Contribute was tapped, not a fresh copy from
    // the snapshot.
    contributingGoal.value?.let { goal ->
        GoalContributionDialog(
            goal = goal,
            onDismiss = { contributingGoal.value = null },
            onContribute = { amountCents, deduct ->
                onContributeGoal(goal, amountCents, deduct)
                contributingGoal.value = null
            }
        )
    }

    // The lookup runs against data.categoryBudgets each time it is called; a category with no
    // stored budget reads as 0, which the dialog shows as an empty field.
    budgetCategory?.let { category ->
        BudgetLimitDialog(
            initialCategory = category,
            currentLimitCents = { cat -> data.categoryBudgets.find { it.category == cat }?.monthlyLimitCents ?: 0L },
            onDismiss = { budgetCategory = null },
            onSave = { cat, cents ->
                onSetBudgetLimit(cat, cents)
                budgetCategory = null
            }
        )
    }

    // Like the goal editor, it closes only after onSaveLoan has been called or on dismiss.
    if (showLoanEditor.value) {
        LoanEditorDialog(
            summary = editingLoan.value,
            onDismiss = { showLoanEditor.value = false },
            onSave = { id, name, lender, balance, payment, category, createBill, nextDue, autoPay, createdAt ->
                onSaveLoan(id, name, lender, balance, payment, category, createBill, nextDue, autoPay, createdAt)
                showLoanEditor.value = false
            }
        )
    }

    // The payment is reported with summary.loan, the entity held when Make Payment was tapped.
    payingLoan.value?.let { summary ->
        LoanPaymentDialog(
            summary = summary,
            onDismiss = { payingLoan.value = null },
            onPay = { amountCents ->
                onMakeLoanPayment(summary.loan, amountCents)
                payingLoan.value = null
            }
        )
    }
}

/**
 * Implements Function1<Int, Any> so it can be passed as the key of the count-based items call; it
 * holds the list the indices refer to.
 */
internal class GoalItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Turns a per-item key into an index lookup; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Index-based wrapper for contentType, paired with GoalItemKey over the same list.
 */
internal class GoalItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and returns its content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Default content type: every item maps to null, so all items share one type.
 */
internal object GoalNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument and returns null.
     */
    override fun invoke(item: Any?): Any? = null
}

/**
 * Draws one goal row by index; editing and contributing write the goal entity, not the projection,
 * into the shared MutableState holders.
 */
internal class GoalItemContent(
    private val items: List<com.example.domain.GoalProjection>,
    private val editingGoal: MutableState<com.example.data.local.FinancialGoalEntity?>,
    private val showGoalEditor: MutableState<Boolean>,
    private val onDeleteGoal: (Long) -> Unit,
    private val contributingGoal: MutableState<com.example.data.local.FinancialGoalEntity?>
) {
    /**
     * Called from the items lambda with the lazy item scope; index comes from the items count,
     * which equals the list size, so items[index] stays in range.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The projection supplies the computed figures, its goal the stored values and the id used
        // by the actions.
        val projection = items[index]
        // The edit handler is remembered against goal, so a new entity for this row gets a new
        // handler.
        val goal = projection.goal
        // Tapping the card opens the goal editor; the handler is remembered per goal
        Surface(modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(goal) { GoalEditAction(goal = goal, editingGoal = editingGoal, showGoalEditor = showGoalEditor) }), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp) {
            // The body gets both objects: projection for progress and the projected date, goal for
            // title, amounts and the actions.
            GoalCardBody(projection = projection, goal = goal, onDeleteGoal = onDeleteGoal, contributingGoal = contributingGoal)
        }
    }
}

/**
 * Opens the goal editor on this goal.
 */
private class GoalEditAction(
    private val goal: FinancialGoalEntity,
    private val editingGoal: MutableState<FinancialGoalEntity?>,
    private val showGoalEditor: MutableState<Boolean>
) : () -> Unit {
    /**
     * The goal is written before the flag; the editor copies its fields into remembered state when
     * it first composes, so it must see the goal at that moment.
     */
    override fun invoke() {
        editingGoal.value = goal
        showGoalEditor.value = true
    }
}

/**
 * Title, target date, progress bar, saved / target amounts, the projected completion, and the
 * contribute and delete actions of one goal.
 */
@Composable
private fun GoalCardBody(
    projection: GoalProjection,
    goal: FinancialGoalEntity,
    onDeleteGoal: (Long) -> Unit,
    contributingGoal: MutableState<FinancialGoalEntity?>
) {
    // Rows from top to bottom: title and date with delete, progress bar, amounts and percentage,
    // projection line, then the Contribute button.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(goal.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    "Target by ${AppDate.formatFull(goal.targetEpochDay)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Delete calls onDeleteGoal with the goal id straight away; no confirmation step is
            // drawn here.
            IconButton(
                onClick = { onDeleteGoal(goal.id) },
                modifier = Modifier.testTag("delete_goal_${goal.id}")
            ) {
                Icon(Icons.Rounded.DeleteOutline, contentDescription = "Delete goal", tint = ExpenseCoral)
            }
        }
        // The lambda form reads progressFraction when the bar is drawn, and the same fraction
        // feeds the percentage label below.
        LinearProgressIndicator(
            progress = { projection.progressFraction },
            modifier = Modifier.fillMaxWidth(),
            color = IncomeGreen
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Amounts come from the stored goal, not from the projection.
            Text(
                "${CurrencyFormat.formatCents(goal.currentSavedCents)} of ${CurrencyFormat.formatCents(goal.targetAmountCents)}",
                style = MaterialTheme.typography.bodyMedium
            )
            // Percentage is the fraction times 100, rounded. Example: 0.456 gives 45.6, shown as
            // 46%.
            Text(
                "${(projection.progressFraction * 100).roundToInt()}%",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Checked in order: a remaining of exactly 0 wins over any projected date; then a missing
        // projected date asks for a monthly contribution; otherwise the date and months remaining
        // are shown.
        Text(
            when {
                projection.remainingCents == 0L -> "Goal reached"
                projection.projectedCompletionEpochDay == null ->
                    "${CurrencyFormat.formatCents(projection.remainingCents)} to go · add a monthly contribution to project a date"
                else ->
                    "${CurrencyFormat.formatCents(projection.remainingCents)} to go · projected ${AppDate.formatFull(projection.projectedCompletionEpochDay)} (${projection.estimatedMonthsRemaining} mo)"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Writes the goal entity into the shared holder, which opens GoalContributionDialog at
        // screen level.
        Button(
            onClick = { contributingGoal.value = goal },
            modifier = Modifier.testTag("contribute_goal_${goal.id}")
        ) { Text("Contribute") }
    }
}

/**
 * Index-based key wrapper for the loan rows, built like GoalItemKey.
 */
internal class LoanItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Turns a per-item key into an index lookup; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Index-based content type wrapper for the loan rows, built like GoalItemContentType.
 */
internal class LoanItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and returns its content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Default content type: every item maps to null, so all items share one type.
 */
internal object LoanNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument and returns null.
     */
    override fun invoke(item: Any?): Any? = null
}

/**
 * Draws one loan row by index; the edit and pay actions write the chosen summary into the shared
 * MutableState holders.
 */
internal class LoanItemContent(
    private val items: List<com.example.domain.LoanSummary>,
    private val onDeleteLoan: (Long) -> Unit,
    private val editingLoan: MutableState<com.example.domain.LoanSummary?>,
    private val showLoanEditor: MutableState<Boolean>,
    private val payingLoan: MutableState<com.example.domain.LoanSummary?>
) {
    /**
     * index comes from the loan items count, so items[index] is in range; edit and pay write a
     * LoanSummary into the holders, delete calls back with the loan id.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The delete handler is also remembered against onDeleteLoan, so a newly passed handler
        // replaces the old one.
        val summary = items[index]
        // Card callbacks are remembered per summary so recomposition keeps the same instances
        LoanSummaryCard(summary = summary, onEditLoan = remember(summary) { LoanEditAction(summary = summary, editingLoan = editingLoan, showLoanEditor = showLoanEditor) }, onPayLoan = remember(summary) { LoanPayAction(summary = summary, payingLoan = payingLoan) }, onDeleteLoan = remember(onDeleteLoan, summary) {
            { onDeleteLoan(summary.loan.id) }
        })
    }
}

/**
 * Opens the loan editor on this loan.
 */
private class LoanEditAction(
    private val summary: LoanSummary,
    private val editingLoan: MutableState<LoanSummary?>,
    private val showLoanEditor: MutableState<Boolean>
) : () -> Unit {
    /**
     * The summary is stored before the flag is set, because the editor reads its starting values
     * from the summary when it first composes.
     */
    override fun invoke() {
        editingLoan.value = summary
        showLoanEditor.value = true
    }
}

/**
 * Opens the payment dialog for this loan.
 */
private class LoanPayAction(
    private val summary: LoanSummary,
    private val payingLoan: MutableState<LoanSummary?>
) : () -> Unit {
    /**
     * Storing the summary is enough: the screen shows LoanPaymentDialog whenever the holder is
     * non-null.
     */
    override fun invoke() {
        payingLoan.value = summary
    }
}

/**
 * One loan: name and lender, paid share, paid and remaining amounts, the next scheduled payment,
 * and the pay, edit and delete actions.
 */
@Composable
private fun LoanSummaryCard(
    summary: LoanSummary,
    onEditLoan: () -> Unit,
    onPayLoan: () -> Unit,
    onDeleteLoan: () -> Unit
) {
    // Stored loan fields give name, lender, category and id; the summary gives the computed paid,
    // remaining and next-bill figures.
    val loan = summary.loan
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(loan.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Blank parts are dropped before joining, so a loan with no lender shows only
                    // the category name with no stray separator; with a lender it reads lender ·
                    // category.
                    Text(
                        listOf(loan.lender, loan.category.displayName).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                IconButton(
                    onClick = onDeleteLoan,
                    modifier = Modifier.testTag("delete_loan_${loan.id}")
                ) {
                    Icon(Icons.Rounded.DeleteOutline, contentDescription = "Delete loan", tint = ExpenseCoral)
                }
            }
            // The bar follows paidFraction from the summary.
            LinearProgressIndicator(
                progress = { summary.paidFraction },
                modifier = Modifier.fillMaxWidth(),
                color = IncomeGreen
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text("Paid", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Paid total is green; the remaining balance below keeps the default text
                    // colour.
                    Text(CurrencyFormat.formatCents(summary.totalPaidCents), style = monoAmountMedium, color = IncomeGreen)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Remaining", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        CurrencyFormat.formatCents(summary.remainingBalanceCents),
                        style = monoAmountMedium,
                        modifier = Modifier.testTag("loan_remaining_${loan.id}")
                    )
                }
            }
            // Without a scheduled bill the line reads No payment scheduled. Otherwise the amount
            // and due day come from the bill, not from the loan's monthly payment, followed by the
            // projected balance after that payment.
            Text(
                summary.nextScheduledBill?.let {
                    "Next payment ${CurrencyFormat.formatCents(it.amountCents)} on ${AppDate.formatFull(it.nextDueEpochDay)} · " +
                        "${CurrencyFormat.formatCents(summary.projectedBalanceAfterNextCents)} left after"
                } ?: "No payment scheduled",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Pay and Edit only write holders through the callbacks; delete sits in the top row.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onPayLoan, modifier = Modifier.testTag("pay_loan_${loan.id}")) { Text("Make Payment") }
                TextButton(onClick = onEditLoan, modifier = Modifier.testTag("edit_loan_${loan.id}")) { Text("Edit") }
            }
        }
    }
}

/**
 * Section title with one action button on the right.
 */
@Composable
private fun SectionHeader(title: String, actionLabel: String, actionTag: String, onAction: () -> Unit) {
    // Title on the left, action button on the right; actionTag labels the button for UI tests.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Button(onClick = onAction, modifier = Modifier.testTag(actionTag)) {
            Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text(actionLabel)
        }
    }
}

/**
 * Spending of one category this month against its limit; tapping it edits the limit.
 */
@Composable
private fun CategoryBudgetRow(summary: CategorySpendSummary, onClick: () -> Unit) {
    // A limit of 0 or less counts as no limit here, matching the 0 removes the limit rule of the
    // dialog.
    val limit = summary.budgetLimitCents
    // The total compared against the limit includes upcoming bills, so a category can show as over
    // before the money is spent.
    val total = summary.totalWithUpcomingBillsCents
    // Over needs a positive limit and a total strictly above it. Example: limit 50000 and total
    // 55000 is over and turns coral; a total of exactly 50000 is not over.
    val over = limit > 0 && total > limit
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("budget_row_${summary.category.name}"),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(10.dp)
                        .background(summary.category.color, CircleShape)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    summary.category.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // With a limit the amount reads total / limit; without one only the total is
                // shown.
                Text(
                    if (limit > 0) "${CurrencyFormat.formatCents(total)} / ${CurrencyFormat.formatCents(limit)}"
                    else CurrencyFormat.formatCents(total),
                    style = monoAmountMedium,
                    color = if (over) ExpenseCoral else MaterialTheme.colorScheme.onSurface
                )
            }
            // With a limit the bar shows how much of it is used; without one, the category's share
            // of this month's spending.
            LinearProgressIndicator(
                progress = { if (limit > 0) (total.toFloat() / limit).coerceIn(0f, 1f) else summary.shareFraction },
                modifier = Modifier.fillMaxWidth(),
                color = if (over) ExpenseCoral else summary.category.color
            )
            // Example with bills and a limit: Spent $400.00 · $150.00 in upcoming bills · limit
            // $500.00; the bills part is left out when upcoming bills are 0.
            Text(
                buildString {
                    append("Spent ${CurrencyFormat.formatCents(summary.spentCents)}")
                    if (summary.upcomingBillsCents > 0) append(" · ${CurrencyFormat.formatCents(summary.upcomingBillsCents)} in upcoming bills")
                    append(if (limit > 0) " · limit ${CurrencyFormat.formatCents(limit)}" else " · no limit set")
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (over) ExpenseCoral else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Income and expense bars with the net for each month of the history, oldest first.
 */
@Composable
private fun MonthlyHistoryCard(history: List<MonthlyCashFlowBar>) {
    // Both bars share one scale, so the largest income or expense fills the width.
    val maxCents = history.maxOfOrNull { maxOf(it.incomeCents, it.expenseCents) }?.coerceAtLeast(1L) ?: 1L
    // The coerceAtLeast(1) above means a history where every month is 0 still divides by 1, giving
    // empty bars instead of a division by zero.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Monthly History", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // With an empty history the hint is shown and the loop below draws nothing.
            if (history.isEmpty()) {
                Text("No history yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // One row per entry, in list order. Bar widths are fractions of maxCents. Example:
            // maxCents 200000, income 150000 and expense 50000 give bars at 75% and 25% of the
            // column width.
            history.forEach { bar ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(bar.label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(44.dp))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Box(
                            Modifier
                                .fillMaxWidth(bar.incomeCents.toFloat() / maxCents)
                                .height(6.dp)
                                .background(IncomeGreen, RoundedCornerShape(3.dp))
                        )
                        Box(
                            Modifier
                                .fillMaxWidth(bar.expenseCents.toFloat() / maxCents)
                                .height(6.dp)
                                .background(ExpenseCoral, RoundedCornerShape(3.dp))
                        )
                    }
                    // Net colour: negative is coral, zero and positive are green.
                    Text(
                        CurrencyFormat.formatCompactCents(bar.netCents, true),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (bar.netCents < 0) ExpenseCoral else IncomeGreen,
                        modifier = Modifier
                            .width(72.dp)
                            .padding(start = 8.dp)
                    )
                }
            }
        }
    }
}

/**
 * Adds or edits one goal. Saved-so-far and the monthly contribution may be left blank for zero.
 */
@Composable
private fun GoalEditorDialog(
    goal: FinancialGoalEntity?,
    onDismiss: () -> Unit,
    onSave: (
        id: Long,
        title: String,
        targetAmountCents: Long,
        currentSavedCents: Long,
        targetEpochDay: Long,
        monthlyContributionCents: Long
    ) -> Unit
) {
    // These remembers have no keys, so the fields are filled from goal once, when the dialog
    // enters composition; closing the dialog removes it, and the next opening starts fresh from
    // the current goal.
    var title by remember { mutableStateOf(goal?.title ?: "") }
    // Edit mode fills amounts from the stored cents; add mode leaves them blank.
    var target by remember { mutableStateOf(goal?.let { centsToInput(it.targetAmountCents) } ?: "") }
    var saved by remember { mutableStateOf(goal?.let { centsToInput(it.currentSavedCents) } ?: "") }
    var monthly by remember { mutableStateOf(goal?.let { centsToInput(it.monthlyContributionCents) } ?: "") }
    // A new goal is due a year from today.
    var targetDay by remember { mutableLongStateOf(goal?.targetEpochDay ?: AppDate.addYears(AppDate.todayEpochDay(), 1)) }
    // Controls the date picker drawn after the AlertDialog below.
    var showDatePicker by remember { mutableStateOf(false) }
    // Holds the first failed check's message; every field edit clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // On Save the amounts are parsed first and the checks run in order, so only the first failing
    // one shows. Example: a blank name with a bad target shows only the name message.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val targetCents = CurrencyFormat.parseDollarsToCents(target)
                    val savedCents = CurrencyFormat.parseDollarsToCents(saved.ifBlank { "0" })
                    val monthlyCents = CurrencyFormat.parseDollarsToCents(monthly.ifBlank { "0" })
                    when {
                        // A name of only spaces counts as blank.
                        title.isBlank() -> error = "Enter a goal name."
                        // Target has no blank-to-0 step, and a null or non-positive parse is
                        // rejected, so a goal always has a target above 0.
                        targetCents == null || targetCents <= 0 -> error = "Enter a positive target amount."
                        // Saved and monthly were parsed with blank mapped to 0, so leaving them
                        // empty passes and sends 0.
                        savedCents == null || monthlyCents == null -> error = "Enter valid amounts."
                        else -> onSave(goal?.id ?: 0L, title, targetCents, savedCents, targetDay, monthlyCents)
                    }
                },
                modifier = Modifier.testTag("save_goal_button")
            ) { Text("Save Goal") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(if (goal == null) "New Savings Goal" else "Edit Savings Goal") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Editing the name also clears the error, like the amount fields.
                OutlinedTextField(
                    value = title,
                    onValueChange = {
                        title = it
                        error = null
                    },
                    label = { Text("Goal Name") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("goal_title_input"),
                    singleLine = true
                )
                // Each amount edit replaces the text and clears the error message.
                AmountField(target, { target = it; error = null }, "Target Amount", "goal_target_input")
                AmountField(saved, { saved = it; error = null }, "Already Saved", "goal_saved_input")
                AmountField(monthly, { monthly = it; error = null }, "Monthly Contribution (optional)", "goal_monthly_input")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the date held in targetDay, which the picker below updates.
                    Text("Target date: ${AppDate.formatFull(targetDay)}", style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { showDatePicker = true }) { Text("Change") }
                }
                error?.let {
                    Text(it, color = ExpenseCoral, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )

    // Confirming the picker sets targetDay and closes only the picker; dismissing keeps the
    // earlier date.
    if (showDatePicker) {
        AppDatePickerDialog(
            targetDay,
            { showDatePicker = false },
            {
                targetDay = it
                showDatePicker = false
            }
        )
    }
}

/**
 * Adds money to a goal, optionally taking it out of checking as an expense.
 */
@Composable
private fun GoalContributionDialog(
    goal: FinancialGoalEntity,
    onDismiss: () -> Unit,
    onContribute: (amountCents: Long, deductFromChecking: Boolean) -> Unit
) {
    // Prefilled with the goal's monthly contribution when that is above 0; otherwise the field
    // starts empty.
    var amount by remember { mutableStateOf(if (goal.monthlyContributionCents > 0) centsToInput(goal.monthlyContributionCents) else "") }
    // Deduct from checking starts off for every opening and is passed with the amount.
    var deduct by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only a null parse is rejected here; any parsed amount goes to onContribute with the switch
    // value.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val cents = CurrencyFormat.parseDollarsToCents(amount)
                    if (cents == null) error = "Enter an amount." else onContribute(cents, deduct)
                },
                modifier = Modifier.testTag("confirm_contribution_button")
            ) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Contribute to ${goal.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Editing the amount clears the error.
                AmountField(amount, { amount = it; error = null }, "Amount", "contribution_amount_input")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Also deduct from checking",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch state is read only when Add is pressed.
                    Switch(
                        checked = deduct,
                        onCheckedChange = { deduct = it },
                        modifier = Modifier.testTag("contribution_deduct_switch")
                    )
                }
                error?.let {
                    Text(it, color = ExpenseCoral, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

/**
 * Sets the monthly limit of one expense category; 0 removes the limit.
 */
@Composable
private fun BudgetLimitDialog(
    initialCategory: ExpenseCategory,
    currentLimitCents: (ExpenseCategory) -> Long,
    onDismiss: () -> Unit,
    onSave: (category: ExpenseCategory, limitCents: Long) -> Unit
) {
    // Starts on the category the dialog was opened for; the chips below change it.
    var category by remember { mutableStateOf(initialCategory) }
    // A stored limit above 0 is prefilled; 0 means no limit and shows an empty field.
    var limit by remember { mutableStateOf(currentLimitCents(initialCategory).let { if (it > 0) centsToInput(it) else "" }) }
    var error by remember { mutableStateOf<String?>(null) }

    // Save passes the chosen category and parsed cents to onSave; only a null parse is refused.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val cents = CurrencyFormat.parseDollarsToCents(limit)
                    if (cents == null) error = "Enter a limit (0 removes it)." else onSave(category, cents)
                },
                modifier = Modifier.testTag("save_budget_button")
            ) { Text("Save Limit") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Monthly Category Limit") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Categories sit in one horizontally scrolling row, so any number of chips fits.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The chips list every expense category, so the limit can be moved to any of
                    // them.
                    ExpenseCategory.expenseCategories().forEach { option ->
                        FilterChip(
                            selected = category == option,
                            onClick = {
                                // Switching category shows that category's stored limit.
                                category = option
                                limit = currentLimitCents(option).let { if (it > 0) centsToInput(it) else "" }
                                error = null
                            },
                            label = { Text(option.displayName) }
                        )
                    }
                }
                // The limit field holds the text of the selected category, reloaded when a chip is
                // tapped.
                AmountField(limit, { limit = it; error = null }, "Monthly Limit", "budget_limit_input")
                error?.let {
                    Text(it, color = ExpenseCoral, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

/**
 * Adds or edits one loan. A loan without a scheduled payment may also get its monthly payment
 * scheduled as a recurring bill, with its first due date and auto-pay.
 */
@Composable
private fun LoanEditorDialog(
    summary: LoanSummary?,
    onDismiss: () -> Unit,
    onSave: (
        id: Long,
        name: String,
        lender: String,
        startingBalanceCents: Long,
        monthlyPaymentCents: Long,
        category: ExpenseCategory,
        alsoCreateRecurringBill: Boolean,
        nextDueEpochDay: Long,
        autoPay: Boolean,
        createdAtEpochDay: Long
    ) -> Unit
) {
    // loan is null in add mode, which selects id 0, today as the creation day and the New Loan
    // title.
    val loan = summary?.loan
    var name by remember { mutableStateOf(loan?.name ?: "") }
    var lender by remember { mutableStateOf(loan?.lender ?: "") }
    var balance by remember { mutableStateOf(loan?.let { centsToInput(it.startingBalanceCents) } ?: "") }
    var payment by remember { mutableStateOf(loan?.let { centsToInput(it.monthlyPaymentCents) } ?: "") }
    // New loans default to the LOAN_PAYMENT category; edits keep the stored category.
    var category by remember { mutableStateOf(loan?.category ?: ExpenseCategory.LOAN_PAYMENT) }
    // Bill switch, first due day and auto-pay are never read from the loan; each opening starts
    // with no bill, a due day one month from today and auto-pay on.
    var createBill by remember { mutableStateOf(false) }
    var nextDue by remember { mutableLongStateOf(AppDate.addMonths(AppDate.todayEpochDay(), 1)) }
    var autoPay by remember { mutableStateOf(true) }
    var showDatePicker by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Checks run in order and stop at the first failure, which is shown in the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val balanceCents = CurrencyFormat.parseDollarsToCents(balance)
                    val paymentCents = CurrencyFormat.parseDollarsToCents(payment.ifBlank { "0" })
                    when {
                        // Only the name is required; the lender may stay blank.
                        name.isBlank() -> error = "Enter a loan name."
                        // Starting balance must parse to more than 0; a blank balance has no 0
                        // substitute.
                        balanceCents == null || balanceCents <= 0 -> error = "Enter a positive starting balance."
                        // A blank monthly payment was mapped to 0 and passes, so a loan may be
                        // saved with no monthly payment.
                        paymentCents == null -> error = "Enter a valid monthly payment."
                        else -> onSave(
                            loan?.id ?: 0L,
                            name,
                            lender,
                            balanceCents,
                            paymentCents,
                            category,
                            createBill,
                            nextDue,
                            autoPay,
                            loan?.createdAtEpochDay ?: AppDate.todayEpochDay()
                        )
                    }
                },
                modifier = Modifier.testTag("save_loan_button")
            ) { Text("Save Loan") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(if (loan == null) "New Loan" else "Edit Loan") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Editing the name clears the error.
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it
                        error = null
                    },
                    label = { Text("Loan Name") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("loan_name_input"),
                    singleLine = true
                )
                // Lender is optional and is sent as typed, even when blank.
                OutlinedTextField(
                    value = lender,
                    onValueChange = {
                        lender = it
                        error = null
                    },
                    label = { Text("Lender (optional)") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("loan_lender_input"),
                    singleLine = true
                )
                // Balance and payment edits clear the error as well.
                AmountField(balance, { balance = it; error = null }, "Starting Balance", "loan_balance_input")
                AmountField(payment, { payment = it; error = null }, "Monthly Payment", "loan_payment_input")

                // Label for the category chips below.
                Text("Category", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The selected chip is the one equal to category; tapping another replaces it.
                    ExpenseCategory.expenseCategories().forEach { option ->
                        FilterChip(
                            selected = category == option,
                            onClick = { category = option },
                            label = { Text(option.displayName) }
                        )
                    }
                }

                // A loan that already has a scheduled payment is not offered a second bill.
                if (summary?.nextScheduledBill == null) {
                    // Shown only while no bill is scheduled; when it is hidden, createBill stays
                    // false, so onSave gets false with the default due day and auto-pay.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Also schedule the monthly payment as a bill",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f)
                        )
                        Switch(
                            checked = createBill,
                            onCheckedChange = { createBill = it },
                            modifier = Modifier.testTag("loan_bill_switch")
                        )
                    }
                    // Due date and auto-pay controls appear only with the switch on; their values
                    // are still sent when it is off.
                    if (createBill) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows nextDue, which the date picker below changes.
                            Text("First payment: ${AppDate.formatFull(nextDue)}", style = MaterialTheme.typography.bodyMedium)
                            TextButton(onClick = { showDatePicker = true }) { Text("Change") }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Auto-pay", style = MaterialTheme.typography.bodyMedium)
                            // Auto-pay starts on and only matters when a bill is created.
                            Switch(checked = autoPay, onCheckedChange = { autoPay = it })
                        }
                    }
                }

                error?.let {
                    Text(it, color = ExpenseCoral, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )

    // Confirming the picker sets nextDue and closes it; cancelling keeps the previous date.
    if (showDatePicker) {
        AppDatePickerDialog(
            nextDue,
            { showDatePicker = false },
            {
                nextDue = it
                showDatePicker = false
            }
        )
    }
}

/**
 * Logs one payment toward a loan, prefilled with its monthly payment.
 */
@Composable
private fun LoanPaymentDialog(
    summary: LoanSummary,
    onDismiss: () -> Unit,
    onPay: (amountCents: Long) -> Unit
) {
    // loan gives the name and monthly payment; the summary gives the remaining balance shown as
    // context.
    val loan = summary.loan
    // Prefilled with the monthly payment when that is above 0; otherwise empty.
    var amount by remember { mutableStateOf(if (loan.monthlyPaymentCents > 0) centsToInput(loan.monthlyPaymentCents) else "") }
    var error by remember { mutableStateOf<String?>(null) }

    // Only a null parse is refused; any parsed amount is passed to onPay.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val cents = CurrencyFormat.parseDollarsToCents(amount)
                    if (cents == null) error = "Enter an amount." else onPay(cents)
                },
                modifier = Modifier.testTag("confirm_loan_payment_button")
            ) { Text("Pay") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Payment to ${loan.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The remaining balance is shown for reference and does not limit the amount
                // entered.
                Text(
                    "Remaining balance ${CurrencyFormat.formatCents(summary.remainingBalanceCents)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Editing the amount clears the error.
                AmountField(amount, { amount = it; error = null }, "Payment Amount", "loan_payment_amount_input")
                error?.let {
                    Text(it, color = ExpenseCoral, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}
