/*
 * The ledger: one running-balance timeline of logged transactions and the upcoming recurring
 * entries up to a chosen end day, newest first. The horizon chips pick the end day (Custom End
 * through the date picker), the type filter narrows the rows, and logged rows can be edited or
 * deleted through the caller's callbacks.
 */
package com.example.ui.screens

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.TransactionEntity
import com.example.data.model.TransactionType
import com.example.domain.CashFlowForecastEngine
import com.example.domain.UnifiedLedgerEntry
import com.example.ui.components.AppDatePickerDialog
import com.example.ui.components.CategoryIcon
import com.example.ui.components.TransactionRowCard
import com.example.ui.theme.IncomeGreen
import com.example.ui.theme.monoAmountMedium
import com.example.ui.viewmodel.MainUiData
import com.example.util.AppDate
import com.example.util.CurrencyFormat

/**
 * label holds display text; reordering constants changes their ordinal and entries order.
 */
private enum class LedgerHorizon(val label: String) {
    TODAY("Today"),
    SEVEN_DAYS("7 Days"),
    ONE_MONTH("1 Month"),
    THREE_MONTHS("3 Months"),
    ONE_YEAR("1 Year"),
    FIVE_YEARS("5 Years"),
    CUSTOM("Custom End")
}

/**
 * ALL is declared first, so it is entries[0] with ordinal 0.
 */
private enum class LedgerTypeFilter(val label: String) {
    ALL("All"),
    EXPENSES("Expenses"),
    INCOME("Income")
}

/**
 * Lists the ledger timeline from the shared data. onEditTransaction receives the logged
 * transaction behind a row, and onDeleteTransaction its id.
 */
@Composable
fun LedgerScreen(
    data: MainUiData,
    onEditTransaction: (TransactionEntity) -> Unit,
    onDeleteTransaction: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val today = data.snapshot.todayEpochDay
    // One month matches the engine's own default end day.
    var horizon by rememberSaveable { mutableStateOf(LedgerHorizon.ONE_MONTH) }
    var typeFilter by rememberSaveable { mutableStateOf(LedgerTypeFilter.ALL) }
    // Kept while other horizons are chosen, so going back to Custom End restores the picked day.
    var customEndEpochDay by rememberSaveable { mutableLongStateOf(AppDate.addMonths(today, 1)) }
    var showDatePicker by remember { mutableStateOf(false) }

    val endEpochDay = when (horizon) {
        LedgerHorizon.TODAY -> today
        LedgerHorizon.SEVEN_DAYS -> today + 7
        LedgerHorizon.ONE_MONTH -> AppDate.addMonths(today, 1)
        LedgerHorizon.THREE_MONTHS -> AppDate.addMonths(today, 3)
        LedgerHorizon.ONE_YEAR -> AppDate.addYears(today, 1)
        LedgerHorizon.FIVE_YEARS -> AppDate.addYears(today, 5)
        LedgerHorizon.CUSTOM -> customEndEpochDay
    }
    val timeline = remember(data.snapshot.account, data.transactions, data.recurringBills, today, endEpochDay) {
        CashFlowForecastEngine.buildUnifiedLedgerTimeline(
            account = data.snapshot.account,
            transactions = data.transactions,
            recurringBills = data.recurringBills,
            today = today,
            endEpochDay = endEpochDay
        )
    }
    // Filtering keeps each row's balances from the full timeline, so a balance still counts the
    // rows hidden by the filter.
    val rows = remember(timeline, typeFilter) {
        when (typeFilter) {
            LedgerTypeFilter.ALL -> timeline.entriesNewestFirst
            LedgerTypeFilter.EXPENSES -> timeline.entriesNewestFirst.filter { it.type == TransactionType.EXPENSE }
            LedgerTypeFilter.INCOME -> timeline.entriesNewestFirst.filter { it.type == TransactionType.INCOME }
        }
    }
    val itemContent = LedgerItemContent(rows, onEditTransaction) { tx -> onDeleteTransaction(tx.id) }
    val itemContentType = LedgerItemContentType({ if (it.sourceTransaction != null) "transaction" else "upcoming" }, rows)

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Column {
                    Text(
                        "Ledger",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Running balance through ${AppDate.formatFull(endEpochDay)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 1.dp
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column {
                            Text(
                                "Current Balance",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                CurrencyFormat.formatCents(timeline.currentCheckingBalanceCents),
                                style = monoAmountMedium,
                                modifier = Modifier.testTag("ledger_current_balance")
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(
                                "Projected ${AppDate.formatShort(endEpochDay)}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                CurrencyFormat.formatCents(timeline.projectedEndBalanceCents),
                                style = monoAmountMedium,
                                modifier = Modifier.testTag("ledger_projected_balance")
                            )
                        }
                    }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        LedgerHorizon.entries.forEach { option ->
                            FilterChip(
                                selected = horizon == option,
                                // Custom End only opens the picker; the horizon changes once a
                                // day is chosen.
                                onClick = {
                                    if (option == LedgerHorizon.CUSTOM) showDatePicker = true else horizon = option
                                },
                                label = { Text(option.label) },
                                modifier = Modifier.testTag("ledger_horizon_${option.name.lowercase()}")
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        LedgerTypeFilter.entries.forEach { option ->
                            FilterChip(
                                selected = typeFilter == option,
                                onClick = { typeFilter = option },
                                label = { Text(option.label) },
                                modifier = Modifier.testTag("ledger_filter_${option.name.lowercase()}")
                            )
                        }
                    }
                }
            }

            if (rows.isEmpty()) {
                item {
                    Text(
                        "No entries in this range.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                items(
                    count = rows.size,
                    key = { rows[it].key },
                    contentType = itemContentType
                ) { index -> itemContent(this, index) }
            }

            // Leaves room for the add button over the last row.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    if (showDatePicker) {
        AppDatePickerDialog(
            customEndEpochDay,
            { showDatePicker = false },
            {
                customEndEpochDay = it
                horizon = LedgerHorizon.CUSTOM
                showDatePicker = false
            }
        )
    }
}

// Ledger row: a transaction card when the entry has a source transaction, otherwise an upcoming-entry card.
internal class LedgerItemContent(
    private val items: List<UnifiedLedgerEntry>,
    private val onEditTransaction: (TransactionEntity) -> Unit,
    private val onDeleteTransaction: (TransactionEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Read into a local so the null check smart-casts it for the lambdas below.
        val tx = row.sourceTransaction
        if (tx != null) {
            // Keyed on both the callback and tx, so the card gets the same lambda instance across
            // recompositions, and a new one only when either changes.
            val onPencilClick = remember(onEditTransaction, tx) { { onEditTransaction(tx) } }
            val onTrashClick = remember(onDeleteTransaction, tx) { { onDeleteTransaction(tx) } }
            TransactionRowCard(
                transaction = tx,
                onPencilClick = onPencilClick,
                onTrashClick = onTrashClick,
                balanceBeforeCents = row.balanceBeforeCents,
                balanceAfterCents = row.balanceAfterCents,
            )
        } else {
            UpcomingLedgerRowCard(row)
        }
    }
}

// Maps a list index to the content type of the ledger entry at that position.
internal class LedgerItemContentType(
    private val contentType: (UnifiedLedgerEntry) -> Any,
    private val items: List<UnifiedLedgerEntry>,
) : (Int) -> Any {
    /**
     * Index must fall within items, the same list the lazy list was built from.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}

/**
 * A projected entry with no logged transaction behind it (a recurring occurrence or a steady
 * paycheck): read-only, on the variant surface, with its day, notes and the balance after it.
 */
@Composable
private fun UpcomingLedgerRowCard(row: UnifiedLedgerEntry) {
    val isIncome = row.type == TransactionType.INCOME
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            CategoryIcon(row.category, size = 38.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    row.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "Upcoming • ${AppDate.relativeLabel(row.dateEpochDay)} • ${row.notes}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    CurrencyFormat.formatCents(if (isIncome) row.amountCents else -row.amountCents, true),
                    style = monoAmountMedium,
                    color = if (isIncome) IncomeGreen else MaterialTheme.colorScheme.error
                )
                Text(
                    "Bal ${CurrencyFormat.formatCents(row.balanceAfterCents)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
