package com.example.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.model.CheckingAccount
import com.example.data.model.RecurrenceFrequency
import com.example.ui.theme.ExpenseCoral
import com.example.ui.theme.monoAmountMedium
import com.example.util.CurrencyFormat
import java.util.Locale

/**
 * Account settings: name, starting balance, steady income with its frequency and the monthly
 * budget cap are saved together through onSaveAccount; the PIN, lock, reminders and reset act at
 * once through their own callbacks. currentBalanceCents is the current balance, shown for reference.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSettingsSheet(
    currentAccount: CheckingAccount,
    currentBalanceCents: Long,
    onDismiss: () -> Unit,
    onSaveAccount: (
        accountName: String,
        startingBalanceCents: Long,
        steadyIncomeCents: Long,
        incomeFrequency: RecurrenceFrequency,
        monthlyBudgetCents: Long
    ) -> Unit,
    onSetPasscode: (String) -> Unit,
    onDisablePasscode: () -> Unit,
    onLockApp: () -> Unit,
    onToggleNotifications: (Boolean) -> Unit,
    onResetStorage: () -> Unit
) {
    var name by remember { mutableStateOf(currentAccount.accountName) }
    var balance by remember { mutableStateOf(centsToInput(currentAccount.startingBalanceCents)) }
    var income by remember { mutableStateOf(centsToInput(currentAccount.steadyIncomeAmountCents)) }
    var frequency by remember { mutableStateOf(currentAccount.incomeFrequency) }
    var budget by remember { mutableStateOf(centsToInput(currentAccount.monthlyBudgetLimitCents)) }
    var pin by remember { mutableStateOf("") }
    var showResetConfirm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Account Settings", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Current balance", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(CurrencyFormat.formatCents(currentBalanceCents), style = monoAmountMedium)
            }

            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    error = null
                },
                label = { Text("Account Name") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_name_input"),
                singleLine = true
            )
            AmountField(balance, { balance = it; error = null }, "Starting Balance", "settings_balance_input")
            AmountField(income, { income = it; error = null }, "Steady Income (per paycheck)", "settings_income_input")
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                RecurrenceFrequency.entries.forEach { option ->
                    FilterChip(
                        selected = frequency == option,
                        onClick = { frequency = option },
                        label = { Text(option.label) }
                    )
                }
            }
            AmountField(budget, { budget = it; error = null }, "Monthly Budget Cap", "settings_budget_input")
            error?.let {
                Text(it, color = ExpenseCoral, style = MaterialTheme.typography.bodySmall)
            }
            Button(
                onClick = {
                    // The starting balance may be negative (an overdrawn account); blank income and
                    // budget count as zero.
                    val balanceCents = CurrencyFormat.parseSignedDollarsToCents(balance)
                    val incomeCents = CurrencyFormat.parseDollarsToCents(income.ifBlank { "0" })
                    val budgetCents = CurrencyFormat.parseDollarsToCents(budget.ifBlank { "0" })
                    if (balanceCents == null || incomeCents == null || budgetCents == null) {
                        error = "Enter valid amounts."
                    } else {
                        onSaveAccount(name, balanceCents, incomeCents, frequency, budgetCents)
                        onDismiss()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_save_button")
            ) { Text("Save Account") }

            HorizontalDivider()
            Text("App Lock", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (currentAccount.isPasscodeEnabled) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onLockApp,
                        modifier = Modifier.testTag("settings_lock_button")
                    ) { Text("Lock Now") }
                    OutlinedButton(
                        onClick = onDisablePasscode,
                        modifier = Modifier.testTag("settings_remove_pin_button")
                    ) { Text("Remove PIN") }
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only digits are kept, at most four.
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it.filter(Char::isDigit).take(4) },
                        label = { Text("4-digit PIN") },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("settings_pin_input"),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    Button(
                        onClick = {
                            onSetPasscode(pin)
                            pin = ""
                        },
                        enabled = pin.length == 4,
                        modifier = Modifier.testTag("settings_set_pin_button")
                    ) { Text("Set PIN") }
                }
            }

            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Bill reminders", style = MaterialTheme.typography.bodyLarge)
                Switch(
                    checked = currentAccount.notificationsEnabled,
                    onCheckedChange = onToggleNotifications,
                    modifier = Modifier.testTag("settings_notifications_switch")
                )
            }

            HorizontalDivider()
            TextButton(
                onClick = { showResetConfirm = true },
                colors = ButtonDefaults.textButtonColors(contentColor = ExpenseCoral),
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .testTag("settings_reset_button")
            ) { Text("Reset All Data") }
        }
    }

    if (showResetConfirm) {
        AlertDialog(
            onDismissRequest = { showResetConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showResetConfirm = false
                        onResetStorage()
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = ExpenseCoral, contentColor = MaterialTheme.colorScheme.onError),
                    modifier = Modifier.testTag("settings_reset_confirm_button")
                ) { Text("Erase Everything") }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Reset all data?") },
            text = { Text("Every transaction, bill, goal, budget and loan on this device is deleted and the app returns to setup.") }
        )
    }
}

/**
 * Cents as dollars with two decimals for an editable field, e.g. 123456 becomes "1234.56".
 */
internal fun centsToInput(cents: Long): String = String.format(Locale.US, "%.2f", cents / 100.0)

/** Single-line decimal field for a dollar amount. */
@Composable
internal fun AmountField(value: String, onValueChange: (String) -> Unit, label: String, tag: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}
