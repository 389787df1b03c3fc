package com.example.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.domain.CashFlowForecastEngine
import com.example.domain.CategoryClassifier
import com.example.domain.CategorySuggestion

/**
 * Switching type hands the category back to the classifier. It clears the manual-edit flag and
 * always sets a category: the suggestion if there is one, otherwise PAYCHECK for income and
 * GROCERIES for anything else.
 */
private fun onTypeSelected(
    newType: TransactionType,
    typeState: MutableState<TransactionType>,
    categoryEditedState: MutableState<Boolean>,
    titleState: MutableState<String>,
    payeeState: MutableState<String>,
    suggestionState: MutableState<CategorySuggestion?>,
    categoryState: MutableState<ExpenseCategory>,
    loanIdState: MutableState<Long?>
) {
    setTransactionType(typeState, newType)
    setCategoryEdited(categoryEditedState, false)
    val suggestion = CategoryClassifier.suggestCategory(
        description = getTitle(titleState),
        type = newType,
        payee = getPayee(payeeState),
        false
    )
    setSuggestion(suggestionState, suggestion)
    val resolvedCategory = suggestion?.category ?: if (newType == TransactionType.INCOME) {
        ExpenseCategory.PAYCHECK
    } else {
        ExpenseCategory.GROCERIES
    }
    setCategory(categoryState, resolvedCategory)
    // Loans are only matched for expenses, so income drops any linked loan. Switching back to
    // expense does not restore the link.
    if (newType == TransactionType.INCOME) {
        setLoanId(loanIdState, null)
    }
}

@Composable
private fun TypeLabel(type: TransactionType) {
    Text(type.label)
}

@Composable
private fun FlowRowScope.QuickOptionChips(
    options: List<TransactionQuickOption>,
    typeState: MutableState<TransactionType>,
    categoryState: MutableState<ExpenseCategory>,
    categoryEditedState: MutableState<Boolean>,
    suggestionState: MutableState<CategorySuggestion?>,
    titleState: MutableState<String>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loans: List<com.example.data.model.Loan>,
    messageState: MutableState<String?>
) {
    options.forEach { option ->
        SuggestionChip(
            onClick = {
                applyQuickOption(
                    option = option,
                    loans = loans,
                    typeState = typeState,
                    categoryState = categoryState,
                    categoryEditedState = categoryEditedState,
                    suggestionState = suggestionState,
                    titleState = titleState,
                    loanEditedState = loanEditedState,
                    loanIdState = loanIdState,
                    messageState = messageState
                )
            },
            label = { QuickOptionLabel(option) },
            modifier = Modifier.testTag(
                "quick_tx_" + option.category.name.lowercase() +
                    "_" +
                    option.label.lowercase().replace(" ", "_").replace("/", "_")
            )
        )
    }
}

@Composable
private fun QuickOptionLabel(option: TransactionQuickOption) {
    Text(option.label)
}

private fun applyQuickOption(
    option: TransactionQuickOption,
    loans: List<com.example.data.model.Loan>,
    typeState: MutableState<TransactionType>,
    categoryState: MutableState<ExpenseCategory>,
    categoryEditedState: MutableState<Boolean>,
    suggestionState: MutableState<CategorySuggestion?>,
    titleState: MutableState<String>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    messageState: MutableState<String?>
) {
    setTransactionType(typeState, option.type)
    setCategory(categoryState, option.category)
    // Marks the category as chosen so that later typing in the title or payee never overwrites the
    // quick option's category.
    setCategoryEdited(categoryEditedState, true)
    setSuggestion(suggestionState, null)
    // The title is replaced only if it is empty or still one of the quick options' default titles
    val matchesDefault =
        (quickExpenseOptions + quickIncomeOptions).any { it.defaultTitle.equals(getTitle(titleState).trim(), ignoreCase = true) }
    if (getTitle(titleState).isBlank() || matchesDefault) {
        setTitle(titleState, option.defaultTitle)
    }
    // This runs after the title may have been replaced, so the match uses the quick option's
    // default title. Unlike the typing handlers, it passes no payee text.
    if (!isLoanIdEdited(loanEditedState) && option.type == TransactionType.EXPENSE) {
        setLoanId(
            loanIdState,
            CashFlowForecastEngine.findMatchingLoanId(
                transactionText = getTitle(titleState),
                loans = loans
            )
        )
    }
    setMessage(messageState, null)
}

private fun onTitleEntered(
    newTitle: String,
    typeState: MutableState<TransactionType>,
    payeeState: MutableState<String>,
    titleState: MutableState<String>,
    categoryEditedState: MutableState<Boolean>,
    categoryState: MutableState<ExpenseCategory>,
    suggestionState: MutableState<CategorySuggestion?>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loans: List<com.example.data.model.Loan>,
    messageState: MutableState<String?>
) {
    setTitle(titleState, newTitle)
    // Any edit dismisses the current message.
    setMessage(messageState, null)
    val suggestion = CategoryClassifier.suggestCategory(
        description = newTitle,
        type = getTransactionType(typeState),
        payee = getPayee(payeeState),
        false
    )
    setSuggestion(suggestionState, suggestion)
    // A category the user picked wins over the classifier. A null suggestion leaves the current
    // category in place.
    if (!isCategoryEdited(categoryEditedState) && suggestion != null) {
        setCategory(categoryState, suggestion.category)
    }
    // Auto-linking only applies to expenses, and only until the user picks a loan themselves. A
    // null match clears an earlier automatic link.
    if (!isLoanIdEdited(loanEditedState) && getTransactionType(typeState) == TransactionType.EXPENSE) {
        setLoanId(
            loanIdState,
            CashFlowForecastEngine.findMatchingLoanId(
                transactionText = newTitle,
                loans = loans,
                payeeText = getPayee(payeeState)
            )
        )
    }
}

@Composable
private fun DescriptionLabel(typeState: MutableState<TransactionType>) {
    Text(
        if (getTransactionType(typeState) == TransactionType.INCOME) "Source (e.g. Paycheck)" else "Description / Item (e.g. Electricity, Burger King, Flight)"
    )
}

/**
 * A description change triggers no reclassification or loan matching; only the title and payee
 * feed them.
 */
private fun onDescriptionChanged(
    newDescription: String,
    descriptionState: MutableState<String>,
    messageState: MutableState<String?>
) {
    setDescription(descriptionState, newDescription)
    setMessage(messageState, null)
}

@Composable
private fun PayeeLabel(typeState: MutableState<TransactionType>) {
    Text(
        if (getTransactionType(typeState) == TransactionType.INCOME) "Paid By / Employer (optional)" else "Paid To / Company (optional, e.g. T-Mobile, PG&E)"
    )
}

private fun onPayeeEntered(
    newPayee: String,
    payeeState: MutableState<String>,
    titleState: MutableState<String>,
    typeState: MutableState<TransactionType>,
    categoryEditedState: MutableState<Boolean>,
    categoryState: MutableState<ExpenseCategory>,
    suggestionState: MutableState<CategorySuggestion?>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loans: List<com.example.data.model.Loan>,
    messageState: MutableState<String?>
) {
    setPayee(payeeState, newPayee)
    setMessage(messageState, null)
    // Reclassifies from the current title plus the new payee, so the title and payee handlers stay
    // consistent.
    val suggestion = CategoryClassifier.suggestCategory(
        description = getTitle(titleState),
        type = getTransactionType(typeState),
        payee = newPayee,
        false
    )
    setSuggestion(suggestionState, suggestion)
    if (!isCategoryEdited(categoryEditedState) && suggestion != null) {
        setCategory(categoryState, suggestion.category)
    }
    if (!isLoanIdEdited(loanEditedState) && getTransactionType(typeState) == TransactionType.EXPENSE) {
        setLoanId(
            loanIdState,
            CashFlowForecastEngine.findMatchingLoanId(
                transactionText = getTitle(titleState),
                loans = loans,
                payeeText = newPayee
            )
        )
    }
}
