package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.local.RecurringBillEntity
import com.example.ui.components.CategoryIconBadge
import com.example.util.CurrencyFormat

/**
 * One bill row: category badge, name and details, then a Paid button that passes this bill to
 * onMarkBillPaid.
 */
@Composable
private fun BillRowContent(
    bill: RecurringBillEntity,
    dueBadge: String,
    daysLeft: Long,
    onMarkBillPaid: (RecurringBillEntity) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryIconBadge(bill.category)
        Spacer(modifier = Modifier.width(12.dp))
        // Weight takes the width left after the badge and button, so a long name is cut short
        // instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            Text(
                bill.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank payee drops the prefix, so the line starts with the due badge.
            val pay = if (bill.payee.isBlank()) "" else "To ${bill.payee} • "
            // Zero and negative daysLeft also pass the highlight check.
            Text(
                "$pay$dueBadge • " + CurrencyFormat.formatCents(bill.amountCents),
                style = MaterialTheme.typography.bodySmall,
                // Bills due within two days are highlighted
                color = if (daysLeft <= 2) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FilledTonalButton(
            onClick = { onMarkBillPaid(bill) },
            modifier = Modifier.height(40.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Text("Paid", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}
