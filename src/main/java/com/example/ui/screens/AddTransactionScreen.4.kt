package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.ExpenseCategory
import com.example.domain.CategorySuggestion

// Shows the suggested category and, when an alternate is known, a chip that applies it.
@Composable
private fun SuggestionCard(
    suggestion: CategorySuggestion,
    selectedCategory: MutableState<ExpenseCategory>,
    userPickedCategory: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so it has no content description. The text beside it carries
            // the meaning.
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Best fit: ${suggestion.category.displayName} — ${suggestion.hint}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
        val altCat  = suggestion.alternateCategory
        val altText = suggestion.alternateLabel
        // Both the alternate category and its label must be non-null, otherwise no chip is shown.
        // They are read into locals first so the click handler applies the same category that
        // passed this check.
        if (altCat != null && altText != null) {
            SuggestionChip(
                onClick = {
                    selectedCategory.value = altCat
                    userPickedCategory.value = true
                },
                label = { Text("Or use: $altText") }
            )
        }
    }
}

// ─── Category chip row ───────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.PresentDayCategoryChips(
    categories: List<ExpenseCategory>,
    selectedCategory: MutableState<ExpenseCategory>,
    userPickedCategory: MutableState<Boolean>
) {
    // A chip shows as selected when its category equals the current value. If that value is not in
    // the list, no chip is selected.
    categories.forEach { category ->
        FilterChip(
            selected = selectedCategory.value == category,
            onClick = {
                selectedCategory.value = category
                userPickedCategory.value = true
            },
            label = { CategoryChipLabel(category) }
        )
    }
}

@Composable
private fun CategoryChipLabel(category: ExpenseCategory) {
    val config = CATEGORY_CONFIG[category]
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A category with no CATEGORY_CONFIG entry still gets an icon, using this box emoji.
        Text(config?.emoji ?: "📦", style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(4.dp))
        Text(
            text = category.displayName,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
