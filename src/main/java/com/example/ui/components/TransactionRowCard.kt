/*
 * Renders a transaction entity as one rounded Material surface row, with dates formatted through
 * AppDate and money through CurrencyFormat. The transaction type alone decides the sign and colour
 * of the amount, while the nullable callbacks and balances decide which optional pieces get
 * composed. The card holds no state of its own, so every value is read from the parameters on each
 * composition.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.TransactionEntity
import com.example.data.model.TransactionType
import com.example.ui.theme.IncomeGreen
import com.example.ui.theme.monoAmountMedium
import com.example.util.AppDate
import com.example.util.CurrencyFormat

/**
 * One logged transaction: category badge, title, payee and date, and the signed amount. Every
 * extra is optional: onClick makes the whole card tappable, the pencil and trash buttons appear
 * only when their callbacks are given, and the balance line only when both balances are.
 */
@Composable
fun TransactionRowCard(
    transaction: TransactionEntity,
    onClick: (() -> Unit)? = null,
    onPencilClick: (() -> Unit)? = null,
    onTrashClick: (() -> Unit)? = null,
    balanceBeforeCents: Long? = null,
    balanceAfterCents: Long? = null
) {
    // Any type other than INCOME counts as an outflow, so it is shown negated and in the error
    // colour.
    val isIncome = transaction.type == TransactionType.INCOME
    // The test tag embeds the transaction id so each row can be found on its own in UI tests.
    // Without onClick, Modifier is passed to then, so the card gets no clickable modifier.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("tx_row_${transaction.id}")
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            CategoryIcon(transaction.category, size = 38.dp)
            // Weight 1f gives this column whatever width the icon and amount column leave, so a
            // long title is cut off with an ellipsis instead of pushing the amount off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    transaction.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank payee drops the prefix, so the line starts with the date.
                val pay = if (transaction.payee.isBlank()) "" else "${transaction.payee} • "
                // With payee "Acme" the line reads "Acme • date • category", and with a blank
                // payee it reads "date • category".
                Text(
                    "$pay${AppDate.formatFull(transaction.dateEpochDay)} • ${transaction.category.displayName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Both balances must be present, so passing only one of them shows no balance line
                // at all.
                if (balanceBeforeCents != null && balanceAfterCents != null) {
                    Text(
                        "Balance ${CurrencyFormat.formatCents(balanceBeforeCents)} → ${CurrencyFormat.formatCents(balanceAfterCents)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The amount sits above the buttons so the title column keeps most of the width.
            Column(horizontalAlignment = Alignment.End) {
                // For anything but income, amountCents is negated before formatting, and true is
                // passed as the second argument. An expense of 1250 cents is therefore formatted
                // from -1250, while income of 1250 is formatted from 1250.
                Text(
                    CurrencyFormat.formatCents(if (isIncome) transaction.amountCents else -transaction.amountCents, true),
                    style = monoAmountMedium,
                    color = if (isIncome) IncomeGreen else MaterialTheme.colorScheme.error
                )
                // The button row is composed only when at least one callback exists, so a
                // read-only card gets no empty row under the amount.
                if (onPencilClick != null || onTrashClick != null) {
                    Row {
                        if (onPencilClick != null) {
                            IconButton(onClick = onPencilClick) {
                                // The title in the description lets screen readers tell apart the
                                // edit buttons of different rows.
                                Icon(Icons.Rounded.Edit, contentDescription = "Edit ${transaction.title}")
                            }
                        }
                        if (onTrashClick != null) {
                            // Only the trash icon sets a tint, onSurfaceVariant, while the edit
                            // icon keeps the IconButton default colour.
                            IconButton(onClick = onTrashClick) {
                                Icon(
                                    Icons.Rounded.DeleteOutline,
                                    contentDescription = "Delete ${transaction.title}",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
