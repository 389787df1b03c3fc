/*
 * Shows the user's recurring income schedules as a scrollable list, with a monthly total,
 * quick-add templates and a modal editor for creating or changing one schedule. IncomeScreen
 * filters the shared recurring bills down to income entries and renders them through BillCard. It
 * keeps three pieces of state that decide whether the editor is open, which entity it edits and
 * which preset seeds it, and every path that opens the editor sets all three together.
 * IncomeEditorDialog holds its own field state, validates on save and reports plain values back.
 * IncomeScreen then adds the fixed income type and a zero reminder count before passing them to
 * onSaveIncome, and all persistence goes through the callbacks.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.ui.components.AppDatePickerDialog
import com.example.ui.components.BillCard
import com.example.ui.components.RecurringPaymentScheduleSection
import com.example.ui.theme.ExpenseCoral
import com.example.ui.theme.IncomeGreen
import com.example.ui.theme.monoAmountMedium
import com.example.ui.viewmodel.MainUiData
import com.example.util.AppDate
import com.example.util.CurrencyFormat
import java.util.Locale

/**
 * Unlike BillPreset, this holds no TransactionType; only title, category and frequency.
 */
private data class IncomePreset(
    val title: String,
    val category: ExpenseCategory,
    val frequency: RecurrenceFrequency
)

/**
 * Templates shown as chips under Quick Add. Each one only prefills the label, category and
 * frequency of a new schedule; the user still enters the amount and date before saving.
 */
private val incomePresets = listOf(
    IncomePreset("Weekly Paycheck", ExpenseCategory.PAYCHECK, RecurrenceFrequency.WEEKLY),
    IncomePreset("Bi-weekly Paycheck", ExpenseCategory.PAYCHECK, RecurrenceFrequency.BIWEEKLY),
    IncomePreset("Monthly Salary", ExpenseCategory.PAYCHECK, RecurrenceFrequency.MONTHLY),
    IncomePreset("Side Income", ExpenseCategory.SIDE_INCOME, RecurrenceFrequency.MONTHLY),
    IncomePreset("Freelance Deposit", ExpenseCategory.SIDE_INCOME, RecurrenceFrequency.BIWEEKLY)
)

/**
 * Lists income schedules and routes every add, edit, log, toggle and delete to the caller's
 * callbacks. openAddDialogImmediately is a one-shot request: the caller sets it to open the editor
 * in add mode and clears it when onConsumedOpenAddDialog fires. onSaveIncome receives id 0 for a
 * new schedule and the existing id for an edit.
 */
@Composable
fun IncomeScreen(
    uiData: MainUiData,
    openAddDialogImmediately: Boolean,
    onConsumedOpenAddDialog: () -> Unit,
    onSaveIncome: (
        id: Long,
        name: String,
        amountCents: Long,
        type: TransactionType,
        category: ExpenseCategory,
        frequency: RecurrenceFrequency,
        nextDueDateEpochDay: Long,
        reminderDaysBefore: Int,
        autoPay: Boolean,
        isActive: Boolean,
        payee: String
    ) -> Unit,
    onLogIncomeReceived: (RecurringBillEntity) -> Unit,
    onToggleIncomeActive: (RecurringBillEntity) -> Unit,
    onDeleteIncome: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Entity being edited, or null when the editor creates a new schedule.
    var editingIncome by remember { mutableStateOf<RecurringBillEntity?>(null) }
    // Preset chosen from the template row. It only matters when editingIncome is null, because the
    // dialog gives entity values priority over preset values.
    var presetForNewIncome by remember { mutableStateOf<IncomePreset?>(null) }
    var showIncomeDialog by remember { mutableStateOf(false) }

    // Keyed on the flag, so the block runs on first composition and whenever the flag changes. A
    // true value clears both selectors, so the editor opens blank in add mode.
    LaunchedEffect(openAddDialogImmediately) {
        if (openAddDialogImmediately) {
            editingIncome = null
            presetForNewIncome = null
            showIncomeDialog = true
            // Tells the caller the request was handled so it can reset the flag. Once the flag
            // flips back to false the effect reruns and does nothing, and a later true counts as a
            // new change and opens the editor again.
            onConsumedOpenAddDialog()
        }
    }

    // Recomputed only when the recurring bills list changes, not on every recomposition such as
    // opening the dialog. Non-income entries are dropped here, so everything below sees income
    // only.
    val incomeBills = remember(uiData.recurringBills) {
        uiData.recurringBills.filter { it.type == TransactionType.INCOME }
    }
    // Inactive schedules stay in the list below but count toward neither the monthly total nor the
    // active count.
    val activeIncome = incomeBills.filter { it.isActive }
    // Each active stream is converted to a monthly figure by monthlyEquivalentCents from its
    // amount and frequency, and the results are summed; with no active streams the sum is 0.
    val monthlyIncomeEstimate = activeIncome.sumOf { entity ->
        CheckingAccount.monthlyEquivalentCents(entity.amountCents, entity.frequency)
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Caps the list at 720dp wide, and the enclosing Box centers it horizontally on wider
        // screens.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Income & Paydays",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "Recurring paychecks, deposits & side income",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Same reset as the one-shot request above: clearing both selectors makes the
                    // editor start empty, with its default category, frequency and date.
                    Button(
                        onClick = {
                            editingIncome = null
                            presetForNewIncome = null
                            showIncomeDialog = true
                        },
                        modifier = Modifier.testTag("add_income_button"),
                        content = AddIncomeButtonContent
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
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                "Monthly Expected Income",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                CurrencyFormat.formatCents(monthlyIncomeEstimate, true),
                                style = monoAmountMedium,
                                color = IncomeGreen
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(
                                "Active Streams",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                "${activeIncome.size} active",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "Quick Add Templates",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Picking a template opens the editor in add mode with that preset, so the
                        // dialog starts with the preset's title, category and frequency.
                        items(incomePresets) { preset ->
                            AssistChip(
                                onClick = {
                                    editingIncome = null
                                    presetForNewIncome = preset
                                    showIncomeDialog = true
                                },
                                label = { Text(preset.title, style = MaterialTheme.typography.labelSmall) }
                            )
                        }
                    }
                }
            }

            // The empty state depends on all income schedules, not just active ones, so a user
            // with only paused streams still sees their cards rather than this card.
            if (incomeBills.isEmpty()) {
                item(content = IncomeEmptyStateItem)
            } else {
                // Stable per-id keys let Compose keep each row's state when schedules are added,
                // removed or reordered.
                items(incomeBills, key = { "income_${it.id}" }) { bill ->
                    // onSetActive only forwards a change when the requested state differs from the
                    // current one, because onToggleIncomeActive receives just the bill and not the
                    // target state. A repeated request for the same state is ignored.
                    BillCard(
                        entity = bill,
                        primaryAccountName = uiData.snapshot.account.accountName,
                        onLogAndAdvance = { onLogIncomeReceived(bill) },
                        onEdit = {
                            editingIncome = bill
                            presetForNewIncome = null
                            showIncomeDialog = true
                        },
                        onSetActive = { active ->
                            if (bill.isActive != active) onToggleIncomeActive(bill)
                        },
                        onDelete = { onDeleteIncome(bill.id) }
                    )
                }
            }

            item(content = IncomeListEndSpacer)
        }
    }

    // The dialog is in composition only while this flag is true. Closing it therefore discards all
    // its remembered field state, and each opening starts again from the current entity or preset.
    if (showIncomeDialog) {
        // The type is fixed to INCOME and the reminder count to 0 here, since the editor has no
        // fields for them. The dialog only closes after a save that passed validation, because
        // onSave is only called once the checks succeed.
        IncomeEditorDialog(
            entity = editingIncome,
            preset = presetForNewIncome,
            onDismiss = {
                showIncomeDialog = false
            },
            onSave = { id, name, amountCents, cat, freq, nextDueEpochDay, autoPay, isActive, payee ->
                onSaveIncome(
                    id,
                    name,
                    amountCents,
                    TransactionType.INCOME,
                    cat,
                    freq,
                    nextDueEpochDay,
                    0,
                    autoPay,
                    isActive,
                    payee
                )
                showIncomeDialog = false
            }
        )
    }
}

/**
 * Edits one income schedule, with local state for each field. Initial values come from the entity
 * when editing, otherwise from the preset, otherwise from fixed defaults. Save validates the label
 * and amount and then reports the values, and the date picker is a separate dialog shown above
 * this one.
 */
@Composable
private fun IncomeEditorDialog(
    entity: RecurringBillEntity?,
    preset: IncomePreset?,
    onDismiss: () -> Unit,
    onSave: (
        id: Long,
        name: String,
        amountCents: Long,
        category: ExpenseCategory,
        frequency: RecurrenceFrequency,
        nextDueDateEpochDay: Long,
        autoPay: Boolean,
        isActive: Boolean,
        payee: String
    ) -> Unit
) {
    // Only the initial value is read from the entity and preset. Later changes to either are not
    // picked up while the dialog stays open, so each new entity or preset needs the dialog removed
    // and composed again.
    var name by remember {
        mutableStateOf(entity?.name ?: preset?.title ?: "")
    }
    var payee by remember { mutableStateOf(entity?.payee ?: "") }
    // Cents are shown as dollars with two decimals using Locale.US, so the separator is a dot
    // whatever the device locale: 123456 cents becomes "1234.56". A new schedule starts with an
    // empty amount.
    var amount by remember {
        mutableStateOf(entity?.let { String.format(Locale.US, "%.2f", it.amountCents / 100.0) } ?: "")
    }
    var category by remember {
        mutableStateOf(entity?.category ?: preset?.category ?: ExpenseCategory.PAYCHECK)
    }
    var frequency by remember {
        mutableStateOf(entity?.frequency ?: preset?.frequency ?: RecurrenceFrequency.WEEKLY)
    }
    // A new schedule defaults to three days after today as an epoch day, so if today is day 20000
    // the first payday is day 20003.
    var nextDue by remember {
        mutableLongStateOf(entity?.nextDueEpochDay ?: (AppDate.todayEpochDay() + 3L))
    }
    // Auto deposit is on by default for new schedules; an edit keeps the stored value.
    var autoPay by remember { mutableStateOf(entity?.autoPay ?: true) }

    var showDatePicker by remember { mutableStateOf(false) }
    // Validation message shown under the fields. Null hides it, and any edit to the three text
    // fields clears it.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val parsed = CurrencyFormat.parseDollarsToCents(amount)
                    when {
                        // Checked first, so a blank name is reported even when the amount is also
                        // invalid. A name made only of whitespace counts as blank.
                        name.isBlank() -> error = "Enter an income name."
                        // Rejects any input for which parseDollarsToCents returns null, and any
                        // amount parsed as zero or fewer cents. On success a new schedule gets id
                        // 0 and starts active, while an edit keeps its id and active state. The
                        // payee is trimmed, but the name is passed as typed.
                        parsed == null || parsed <= 0 -> error = "Enter a positive amount."
                        else -> onSave(
                            entity?.id ?: 0L,
                            name,
                            parsed,
                            category,
                            frequency,
                            nextDue,
                            autoPay,
                            entity?.isActive ?: true,
                            payee.trim()
                        )
                    }
                },
                modifier = Modifier.testTag("save_income_button"),
                content = IncomeSaveButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = IncomeCancelButtonContent)
        },
        title = { Text(if (entity == null) "New Income Schedule" else "Edit Income Schedule") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it
                        error = null
                    },
                    label = IncomeNameLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("income_name_input"),
                    singleLine = true
                )
                OutlinedTextField(
                    value = payee,
                    onValueChange = {
                        payee = it
                        error = null
                    },
                    label = IncomePayeeLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("income_payee_input"),
                    singleLine = true
                )
                OutlinedTextField(
                    value = amount,
                    onValueChange = {
                        amount = it
                        error = null
                    },
                    label = IncomeAmountLabel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("income_amount_input"),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                Text("Category", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only categories from incomeCategories are offered as chips. A stored
                    // category outside that list is still kept as the value, but then no chip
                    // shows as selected.
                    ExpenseCategory.incomeCategories().forEach { option ->
                        FilterChip(
                            selected = category == option,
                            onClick = { category = option },
                            label = { Text(option.displayName) }
                        )
                    }
                }

                Text("Frequency", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every RecurrenceFrequency value is offered, in declaration order.
                    RecurrenceFrequency.entries.forEach { freq ->
                        FilterChip(
                            selected = frequency == freq,
                            onClick = { frequency = freq },
                            label = { Text(freq.label) }
                        )
                    }
                }

                // The schedule section receives the current frequency and date, writes date
                // changes back through the setter and asks for the picker through the second
                // callback; it is labeled for paydays.
                RecurringPaymentScheduleSection(
                    frequency,
                    nextDue,
                    { nextDue = it },
                    { showDatePicker = true },
                    "Payday Date"
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Direct Deposit / Auto", style = MaterialTheme.typography.bodyMedium)
                    Switch(checked = autoPay, onCheckedChange = { autoPay = it })
                }

                // Shown only after a failed save and removed by the next text edit.
                error?.let {
                    Text(
                        it,
                        color = ExpenseCoral,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )

    // Declared after the AlertDialog and shown on top of it; the editor stays composed while a
    // date is picked.
    if (showDatePicker) {
        AppDatePickerDialog(
            nextDue,
            { showDatePicker = false },
            {
                // A chosen date replaces nextDue and closes only the picker, leaving the editor
                // open with its other fields intact. Dismissing the picker leaves the date
                // unchanged.
                nextDue = it
                showDatePicker = false
            }
        )
    }
}

/**
 * The icon has no description because the "Add" text beside it already names the control for
 * accessibility services.
 */
private val AddIncomeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Add,
        contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Add")
}

/**
 * The nested content is read only when this lambda runs, after the file's properties are
 * initialised, so declaring it further down is safe.
 */
private val IncomeEmptyStateItem: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp,
        content = IncomeEmptyStateContent)
}

/**
 * Ends the list with 76dp of blank space, taking no input and showing nothing.
 */
private val IncomeListEndSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(76.dp))
}

// Empty-state content shown when no recurring income exists
private val IncomeEmptyStateContent: @Composable () -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Decorative only; the title below conveys the empty state.
        Icon(imageVector = Icons.Rounded.Payments, contentDescription = null,
                modifier = Modifier.size(32.dp), tint = IncomeGreen)
        Text(text = "No recurring income scheduled", style = MaterialTheme.typography.titleMedium)
        Text(text = "Add your paycheck or regular deposits so LedgerFlow projects every upcoming payday in your Ledger and Goals.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Each label lives in one property, so every use shares the same lambda instance instead of
 * creating a new one.
 */
private val IncomeAmountLabel: @Composable () -> Unit = {
    Text(text = "Amount ($)")
}

private val IncomePayeeLabel: @Composable () -> Unit = {
    Text(text = "Employer / Paid By (optional)")
}

private val IncomeNameLabel: @Composable () -> Unit = {
    Text(text = "Income Name (e.g. Direct Deposit)")
}

private val IncomeSaveButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Save")
}

private val IncomeCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}
