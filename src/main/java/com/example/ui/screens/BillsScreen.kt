/*
 * Shows the user's recurring expense bills as a scrollable list, with a monthly total, the bill
 * reminders switch, quick-add templates and a modal editor for creating or changing one bill. It is
 * the sibling of IncomeScreen: BillsScreen filters the shared recurring bills down to expense
 * entries and renders them through BillCard, and every path that opens the editor sets the editing
 * entity, the preset and the open flag together. BillEditorDialog holds its own field state,
 * validates on save and reports plain values back; all persistence goes through the callbacks.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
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
import androidx.compose.runtime.mutableIntStateOf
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
import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.ui.components.AppDatePickerDialog
import com.example.ui.components.BillCard
import com.example.ui.components.RecurringPaymentScheduleSection
import com.example.ui.theme.ExpenseCoral
import com.example.ui.theme.monoAmountMedium
import com.example.ui.viewmodel.MainUiData
import com.example.util.AppDate
import com.example.util.CurrencyFormat
import java.util.Locale

/**
 * Starting values for a new bill, read only when the editor opens with no entity; every preset in
 * the list is an expense, so a preset never moves the editor's type away from EXPENSE.
 */
private data class BillPreset(
    val title: String,
    val type: TransactionType,
    val category: ExpenseCategory,
    val frequency: RecurrenceFrequency
)

/**
 * Templates shown as chips under Quick Add. Each one only prefills the name, type, category and
 * frequency of a new bill; the user still enters the amount and date before saving.
 */
private val billPresets = listOf(
    BillPreset("Rent", TransactionType.EXPENSE, ExpenseCategory.RENT_HOUSING, RecurrenceFrequency.MONTHLY),
    BillPreset("Car Payment", TransactionType.EXPENSE, ExpenseCategory.CAR_PAYMENT, RecurrenceFrequency.MONTHLY),
    BillPreset("Car Insurance", TransactionType.EXPENSE, ExpenseCategory.INSURANCE, RecurrenceFrequency.MONTHLY),
    BillPreset("Electric & Water", TransactionType.EXPENSE, ExpenseCategory.UTILITIES, RecurrenceFrequency.MONTHLY),
    BillPreset("Streaming", TransactionType.EXPENSE, ExpenseCategory.SUBSCRIPTIONS, RecurrenceFrequency.MONTHLY),
    BillPreset("Credit Card", TransactionType.EXPENSE, ExpenseCategory.CREDIT_CARD_PAYMENT, RecurrenceFrequency.MONTHLY)
)

/** Reminder lead times offered in the editor, in days before the due date. */
private val reminderDayOptions = listOf(0, 1, 2, 3, 5, 7)

/**
 * Lists expense bills and routes every add, edit, mark-paid, toggle and delete to the caller's
 * callbacks. isAddingDraft is a one-shot request: the caller sets it to open the editor in add
 * mode and clears it when onClearAddingDraft fires. onSaveRecurringBill receives id 0 for a new
 * bill and the existing id for an edit. The reminders switch shows the account's stored setting
 * and reports a change through onToggleNotifications.
 */
@Composable
fun BillsScreen(
    data: MainUiData,
    isAddingDraft: Boolean,
    onClearAddingDraft: () -> Unit,
    onSaveRecurringBill: (
        id: Long,
        name: String,
        amountCents: Long,
        type: TransactionType,
        category: ExpenseCategory,
        frequency: RecurrenceFrequency,
        nextDueEpochDay: Long,
        reminderDaysBefore: Int,
        autoPay: Boolean,
        isActive: Boolean,
        loanId: Long?,
        payee: String
    ) -> Unit,
    onMarkPaid: (RecurringBillEntity) -> Unit,
    onToggleActive: (RecurringBillEntity) -> Unit,
    onDeleteBill: (Long) -> Unit,
    onToggleNotifications: (Boolean) -> Unit,
    onTestNotification: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Entity being edited, or null when the editor creates a new bill.
    var editingBill by remember { mutableStateOf<RecurringBillEntity?>(null) }
    // Preset chosen from the template row; it only matters when editingBill is null.
    var presetForNewBill by remember { mutableStateOf<BillPreset?>(null) }
    // While this is false the editor is not in composition and its remembered field state is
    // dropped. Its remember calls take no keys, so editingBill and presetForNewBill are read only
    // when the dialog enters composition; that is why every opener sets all three values together.
    var showBillDialog by remember { mutableStateOf(false) }

    // Same one-shot handling as IncomeScreen: a true value opens a blank editor in add mode and is
    // acknowledged at once so the caller can reset it.
    LaunchedEffect(isAddingDraft) {
        // The effect restarts only when isAddingDraft changes value, so a new request arrives only
        // after the caller has set it back to false; a false value does nothing.
        if (isAddingDraft) {
            editingBill = null
            presetForNewBill = null
            showBillDialog = true
            // Acknowledged after the editor state is set; the resulting change to false restarts
            // this effect, which then does nothing.
            onClearAddingDraft()
        }
    }

    // Refiltered only when data.recurringBills differs by equals from the previous value; income
    // entries in the shared list never appear on this screen.
    val expenseBills = remember(data.recurringBills) {
        data.recurringBills.filter { it.type == TransactionType.EXPENSE }
    }
    // Paused bills stay listed but count toward neither the monthly total nor the active count.
    val activeBills = expenseBills.filter { it.isActive }
    // Each active bill's amount and frequency go to CheckingAccount.monthlyEquivalentCents and the
    // results are summed as Long cents; with no active bills the sum is 0, which is still
    // formatted and shown.
    val monthlyBillsTotal = activeBills.sumOf { entity ->
        CheckingAccount.monthlyEquivalentCents(entity.amountCents, entity.frequency)
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // The list is capped at 720dp wide and the surrounding Box centres it at the top, so on
        // wide screens the cards do not stretch edge to edge.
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
                            "Recurring Bills",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "Rent, loans, utilities & subscriptions",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Clearing both editingBill and presetForNewBill gives a blank editor in add
                    // mode, the same state an isAddingDraft request produces.
                    Button(
                        onClick = {
                            editingBill = null
                            presetForNewBill = null
                            showBillDialog = true
                        },
                        modifier = Modifier.testTag("add_bill_button")
                    ) {
                        Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Add Bill")
                    }
                }
            }

            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 1.dp
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(
                                    "Monthly Bills",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Text(
                                    CurrencyFormat.formatCents(monthlyBillsTotal),
                                    style = monoAmountMedium,
                                    color = ExpenseCoral
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(
                                    "Active Bills",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Text(
                                    "${activeBills.size} active",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Bill Reminders", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    "Notify me before each bill is due",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // The switch shows the stored account setting, not local state: a tap
                            // only reports the new value through onToggleNotifications, and the
                            // switch moves once data arrives with the changed setting.
                            Switch(
                                checked = data.snapshot.account.notificationsEnabled,
                                onCheckedChange = onToggleNotifications,
                                modifier = Modifier.testTag("bill_reminders_switch")
                            )
                        }
                        // Only invokes the caller's callback; this screen neither sends nor checks
                        // any notification itself.
                        TextButton(
                            onClick = onTestNotification,
                            modifier = Modifier.testTag("test_notification_button")
                        ) { Text("Send Test Reminder") }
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
                        // A template opens the editor in add mode with that preset; editingBill
                        // must be null here because the editor prefers an entity over a preset for
                        // every field.
                        items(billPresets) { preset ->
                            AssistChip(
                                onClick = {
                                    editingBill = null
                                    presetForNewBill = preset
                                    showBillDialog = true
                                },
                                label = { Text(preset.title, style = MaterialTheme.typography.labelSmall) }
                            )
                        }
                    }
                }
            }

            // This empty message depends on expense bills only, so it also shows when the shared
            // list holds nothing but income entries.
            if (expenseBills.isEmpty()) {
                item {
                    Text(
                        "No recurring bills yet. Add rent, utilities or a subscription.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Keys come from bill ids, so each card keeps its item state when bills are added,
                // removed or reordered; LazyColumn requires keys to be unique, so two bills with
                // the same id here would fail at runtime.
                items(expenseBills, key = { "bill_${it.id}" }) { bill ->
                    // onToggleActive flips the state, so a request for the current state is ignored.
                    BillCard(
                        entity = bill,
                        primaryAccountName = data.snapshot.account.accountName,
                        onLogAndAdvance = { onMarkPaid(bill) },
                        onEdit = {
                            editingBill = bill
                            presetForNewBill = null
                            showBillDialog = true
                        },
                        onSetActive = { active ->
                            if (bill.isActive != active) onToggleActive(bill)
                        },
                        onDelete = { onDeleteBill(bill.id) }
                    )
                }
            }

            // Empty space after the last card so it can be scrolled up away from the bottom edge
            // of the screen.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    // Cancel and outside taps close the editor without saving. onSave is called only after the
    // editor's validation passes, so a rejected save keeps the dialog open with its error showing,
    // and a successful one forwards the values before closing.
    if (showBillDialog) {
        BillEditorDialog(
            entity = editingBill,
            preset = presetForNewBill,
            loans = data.loans,
            onDismiss = {
                showBillDialog = false
            },
            onSave = { id, name, amountCents, type, cat, freq, nextDueEpochDay, reminderDays, autoPay, isActive, loanId, payee ->
                onSaveRecurringBill(
                    id,
                    name,
                    amountCents,
                    type,
                    cat,
                    freq,
                    nextDueEpochDay,
                    reminderDays,
                    autoPay,
                    isActive,
                    loanId,
                    payee
                )
                showBillDialog = false
            }
        )
    }
}

/**
 * Edits one bill, with local state for each field. Initial values come from the entity when
 * editing, otherwise from the preset, otherwise from fixed defaults. Save validates the name and
 * amount and then reports the values; the date picker is a separate dialog shown above this one.
 */
@Composable
private fun BillEditorDialog(
    entity: RecurringBillEntity?,
    preset: BillPreset?,
    loans: List<LoanEntity>,
    onDismiss: () -> Unit,
    onSave: (
        id: Long,
        name: String,
        amountCents: Long,
        type: TransactionType,
        category: ExpenseCategory,
        frequency: RecurrenceFrequency,
        nextDueEpochDay: Long,
        reminderDaysBefore: Int,
        autoPay: Boolean,
        isActive: Boolean,
        loanId: Long?,
        payee: String
    ) -> Unit
) {
    // Each field prefers the stored entity, then the preset, then a fixed default; a preset
    // supplies only name, type, category and frequency, so payee, amount, reminder, auto-pay and
    // loan start from defaults for every new bill.
    var name by remember { mutableStateOf(entity?.name ?: preset?.title ?: "") }
    var payee by remember { mutableStateOf(entity?.payee ?: "") }
    var amount by remember {
        // Stored cents become dollar text with two decimals, and Locale.US keeps the decimal mark
        // a period whatever the device locale: 123456 cents shows as "1234.56". A new bill starts
        // with an empty field.
        mutableStateOf(entity?.let { String.format(Locale.US, "%.2f", it.amountCents / 100.0) } ?: "")
    }
    // Not state and not editable in this dialog, so every save sends back the entity's type, the
    // preset's type, or EXPENSE.
    val type = entity?.type ?: preset?.type ?: TransactionType.EXPENSE
    var category by remember {
        mutableStateOf(entity?.category ?: preset?.category ?: ExpenseCategory.UTILITIES)
    }
    var frequency by remember {
        mutableStateOf(entity?.frequency ?: preset?.frequency ?: RecurrenceFrequency.MONTHLY)
    }
    var nextDue by remember {
        // A new bill defaults to three days after today, counted in epoch days.
        mutableLongStateOf(entity?.nextDueEpochDay ?: (AppDate.todayEpochDay() + 3L))
    }
    // New bills remind two days ahead, one of the offered chips. An edited bill keeps its stored
    // value even if it is not in reminderDayOptions; then no reminder chip is selected until the
    // user taps one.
    var reminderDays by remember { mutableIntStateOf(entity?.reminderDaysBefore ?: 2) }
    // Bills are paid by hand unless the user turns auto-pay on; an edit keeps the stored value.
    var autoPay by remember { mutableStateOf(entity?.autoPay ?: false) }
    // Null means unlinked; only an edited bill can start with a loan.
    var loanId by remember { mutableStateOf(entity?.loanId) }

    var showDatePicker by remember { mutableStateOf(false) }
    // Set by a failed save and cleared when any of the three text fields changes; chip, switch and
    // date changes leave it showing.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val parsed = CurrencyFormat.parseDollarsToCents(amount)
                    when {
                        // Checks run in order and stop at the first failure: a blank name with the
                        // amount "abc" shows only the name message; an amount that parses to zero
                        // or less, or not at all (null), fails the second check. On success the id
                        // is 0 for a new bill, new bills are saved active while an edit keeps its
                        // active flag, the payee is trimmed and the name is sent as typed.
                        name.isBlank() -> error = "Enter a bill name."
                        parsed == null || parsed <= 0 -> error = "Enter a positive amount."
                        else -> onSave(
                            entity?.id ?: 0L,
                            name,
                            parsed,
                            type,
                            category,
                            frequency,
                            nextDue,
                            reminderDays,
                            autoPay,
                            entity?.isActive ?: true,
                            loanId,
                            payee.trim()
                        )
                    }
                },
                modifier = Modifier.testTag("save_bill_button")
            ) { Text("Save Bill") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(if (entity == null) "New Recurring Bill" else "Edit Recurring Bill") },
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
                    label = { Text("Bill Name") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("bill_name_input"),
                    singleLine = true
                )
                // The payee is optional and never validated; it is saved trimmed, so an entry of
                // only spaces becomes an empty string.
                OutlinedTextField(
                    value = payee,
                    onValueChange = {
                        payee = it
                        error = null
                    },
                    label = { Text("Payee (optional)") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("bill_payee_input"),
                    singleLine = true
                )
                // The decimal keyboard only suggests digits; any text can still be entered, and
                // parsing waits until save.
                OutlinedTextField(
                    value = amount,
                    onValueChange = {
                        amount = it
                        error = null
                    },
                    label = { Text("Amount ($)") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("bill_amount_input"),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                Text("Category", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only expense categories are offered. If the stored category is not among
                    // them, no chip appears selected, yet that value is saved unchanged unless the
                    // user taps one.
                    ExpenseCategory.expenseCategories().forEach { option ->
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
                    // Every frequency is offered; choosing YEARLY leaves the schedule section
                    // below without quick date chips.
                    RecurrenceFrequency.entries.forEach { freq ->
                        FilterChip(
                            selected = frequency == freq,
                            onClick = { frequency = freq },
                            label = { Text(freq.label) }
                        )
                    }
                }

                // Quick date chips write nextDue directly, while the date row only raises
                // showDatePicker for the picker dialog rendered after this AlertDialog. The rule
                // text and upcoming dates follow frequency and nextDue as they change.
                RecurringPaymentScheduleSection(
                    frequency,
                    nextDue,
                    { nextDue = it },
                    { showDatePicker = true },
                    "Due Date"
                )

                Text("Remind Me", style = MaterialTheme.typography.labelMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Labels follow the day count: 0 reads "On due day", 1 reads "1 day before"
                    // and 5 reads "5 days before".
                    reminderDayOptions.forEach { days ->
                        FilterChip(
                            selected = reminderDays == days,
                            onClick = { reminderDays = days },
                            label = { Text(if (days == 0) "On due day" else "$days day" + (if (days == 1) "" else "s") + " before") },
                            modifier = Modifier.testTag("bill_reminder_$days")
                        )
                    }
                }

                // Only offered when the user has loans; None leaves the bill unlinked.
                if (loans.isNotEmpty()) {
                    Text("Linked Loan", style = MaterialTheme.typography.labelMedium)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // None is selected whenever loanId is null, which includes every new bill.
                        FilterChip(
                            selected = loanId == null,
                            onClick = { loanId = null },
                            label = { Text("None") }
                        )
                        // A stored loanId that matches none of these loans leaves no chip
                        // selected, and that id is still saved unless the user picks another.
                        loans.forEach { loan ->
                            FilterChip(
                                selected = loanId == loan.id,
                                onClick = { loanId = loan.id },
                                label = { Text(loan.name) }
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Auto-Pay", style = MaterialTheme.typography.bodyMedium)
                    // Writes local state only; the value reaches the caller with the other fields
                    // on save.
                    Switch(
                        checked = autoPay,
                        onCheckedChange = { autoPay = it },
                        modifier = Modifier.testTag("bill_autopay_switch")
                    )
                }

                // Shown under the fields until a text field edit clears it.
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

    // Placed after the AlertDialog so the picker appears above it. The second lambda closes it and
    // keeps the current date; the third stores the chosen epoch day and closes it.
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
