package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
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
