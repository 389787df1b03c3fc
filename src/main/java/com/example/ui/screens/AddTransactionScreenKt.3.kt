package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.local.LoanEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.domain.CategorySuggestion
import com.example.ui.components.DateSelectorRow
import com.example.ui.theme.ExpenseCoral
import kotlin.jvm.functions.Function10

/**
 * Body of the transaction form: type chips, quick options (new transactions only),
 * text fields, category suggestion banner, category chips, loan deduction,
 * date row, note field, error text and save button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126`(
    entity: TransactionEntity?,
    amountState: MutableState<String>,
    titleState: MutableState<String>,
    typeState: MutableState<TransactionType>,
    payeeState: MutableState<String>,
    suggestionState: MutableState<CategorySuggestion?>,
    categoryPickedState: MutableState<Boolean>,
    categoryState: MutableState<ExpenseCategory>,
    loanPickedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loans: List<LoanEntity>,
    noteState: MutableState<String>,
    onSave: Function10<*, *, *, *, *, *, *, *, *, *, *>,
    dateState: MutableLongState,
    extraState: MutableState<*>,
    onDone: () -> Unit,
    errorState: MutableState<String?>,
    showDatePickerState: MutableState<Boolean>
) {
    // Spacing of 12 dp applies only between children that are actually emitted, so hidden sections
    // leave no gap.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per TransactionType entry, in declaration order. The test tag uses
            // the lowercased name, so INCOME becomes "tx_type_income".
            for (type in TransactionType.entries) {
                // The click handler gets the category, suggestion, title, payee and loan states
                // along with the type, so a type change passes through all of them in one call.
                FilterChip(
                    selected = `AddTransactionScreen$lambda$4`(typeState) == type,
                    onClick = {
                        `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$78$lambda$77$lambda$75$lambda$74`(
                            type, typeState, categoryPickedState, titleState, payeeState,
                            suggestionState, categoryState, loanIdState
                        )
                    },
                    label = {
                        `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$78$lambda$77$lambda$76`(type)
                    },
                    modifier = Modifier.testTag("tx_type_" + type.name.lowercase())
                )
            }
        }

        // Quick options are offered only when creating a new transaction
        if (entity == null) {
            // Any type other than INCOME gets the expense options. The loan section below instead
            // checks for EXPENSE explicitly.
            val quickOptions = if (`AddTransactionScreen$lambda$4`(typeState) == TransactionType.INCOME) {
                quickIncomeOptions
            } else {
                quickExpenseOptions
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "Quick Options",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The quick options receive the full loans list, not activeLoans, so any
                    // filtering by isActive must happen inside this call. The FlowRow scope is
                    // passed as the last argument so the chips are laid out inside this row.
                    `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$85$lambda$84`(
                        quickOptions, typeState, categoryState, categoryPickedState, suggestionState,
                        titleState, loanPickedState, loanIdState, loans, errorState, this
                    )
                }
            }
        }

        // KeyboardType.Decimal only selects the soft keyboard. The value stays a String, and
        // pasted text is not restricted by it.
        OutlinedTextField(
            value = `AddTransactionScreen$lambda$14`(amountState),
            onValueChange = {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$87$lambda$86`(
                    amountState, errorState, it
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("tx_amount_input"),
            label = `ComposableSingletons$AddTransactionScreenKt`.`lambda$891080163`,
            placeholder = `ComposableSingletons$AddTransactionScreenKt`.`lambda$1426361666`,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )

        // Title edits pass the loans list and the suggestion, category and loan states, not only
        // the title state. Payee edits below take the same set.
        OutlinedTextField(
            value = `AddTransactionScreen$lambda$7`(titleState),
            onValueChange = {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$89$lambda$88`(
                    loans, titleState, errorState, typeState, payeeState, suggestionState,
                    categoryPickedState, categoryState, loanPickedState, loanIdState, it
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("tx_title_input"),
            label = {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$90`(typeState)
            },
            singleLine = true
        )

        OutlinedTextField(
            value = `AddTransactionScreen$lambda$10`(payeeState),
            onValueChange = {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$92$lambda$91`(
                    loans, payeeState, errorState, titleState, typeState, suggestionState,
                    categoryPickedState, categoryState, loanPickedState, loanIdState, it
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("tx_payee_input"),
            label = {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$93`(typeState)
            },
            singleLine = true
        )

        // The suggestion banner and the "Auto-matched" label at the Category header both depend on
        // suggestionState being non-null. Clearing it removes both.
        `AddTransactionScreen$lambda$23`(suggestionState)?.let { suggestion ->
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("tx_category_suggestion_banner"),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            ) {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$100$lambda$99`(
                    suggestion, categoryState, categoryPickedState
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Category",
                style = MaterialTheme.typography.labelLarge
            )
            `AddTransactionScreen$lambda$23`(suggestionState)?.let { suggestion ->
                Text(
                    text = "Auto-matched: " + suggestion.category.displayName,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // The chip set follows the current type, with every non-INCOME type getting the expense
        // categories. A category stored in categoryState is not checked against this list here.
        val categories = if (`AddTransactionScreen$lambda$4`(typeState) == TransactionType.INCOME) {
            ExpenseCategory.incomeCategories()
        } else {
            ExpenseCategory.expenseCategories()
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$107`(
                categories, categoryState, categoryPickedState, this
            )
        }

        val activeLoans = loans.filter { it.isActive }
        // The loan section appears only for EXPENSE and only when at least one loan has isActive
        // set. An empty list or all-inactive loans hide it entirely, and inactive loans are never
        // offered as chips.
        if (`AddTransactionScreen$lambda$4`(typeState) == TransactionType.EXPENSE && activeLoans.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Rounded.AccountBalance,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "Deduct from Loan / Debt (optional)",
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$117$lambda$116`(
                        loanIdState, loanPickedState, activeLoans, categoryPickedState, categoryState, this
                    )
                }
            }
        }

        // The row's click handler is given only showDatePickerState. This row never writes
        // dateState itself.
        DateSelectorRow(
            "Transaction Date",
            `AddTransactionScreen$lambda$32`(dateState),
            {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$119$lambda$118`(
                    showDatePickerState
                )
            }
        )

        // maxLines = 2 limits the visible height, not the length of the note.
        OutlinedTextField(
            value = `AddTransactionScreen$lambda$35`(noteState),
            onValueChange = {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$121$lambda$120`(
                    noteState, it
                )
            },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$AddTransactionScreenKt`.`lambda$-811322788`,
            maxLines = 2
        )

        // The message is read from errorState again for the Text. With null, nothing is laid out,
        // so no extra 12 dp gap appears.
        if (`AddTransactionScreen$lambda$44`(errorState) != null) {
            Text(
                text = `AddTransactionScreen$lambda$44`(errorState)!!,
                color = ExpenseCoral,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The save handler receives entity together with every field state and onDone, so one
        // handler serves both a new transaction (entity null) and an existing one.
        Button(
            onClick = {
                `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$123$lambda$122`(
                    onSave, entity, onDone, amountState, errorState, titleState, typeState,
                    categoryState, dateState, noteState, extraState, loanIdState, payeeState
                )
            },
            modifier = Modifier.fillMaxWidth().height(52.dp).testTag("save_transaction_button")
        ) {
            // The button content is given entity, so its label can differ between a new and an
            // existing transaction.
            `AddTransactionScreen$lambda$129$lambda$128$lambda$127$lambda$126$lambda$125$lambda$124`(entity, this)
        }
    }
}
