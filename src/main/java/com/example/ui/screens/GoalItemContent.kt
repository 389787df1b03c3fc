package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one goal row by index; editing and contributing write the goal entity, not the projection,
 * into the shared MutableState holders.
 */
internal class GoalItemContent(
    private val items: List<com.example.domain.GoalProjection>,
    private val editingGoal: MutableState<com.example.data.local.FinancialGoalEntity?>,
    private val showGoalEditor: MutableState<Boolean>,
    private val onDeleteGoal: (Long) -> Unit,
    private val contributingGoal: MutableState<com.example.data.local.FinancialGoalEntity?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val projection = items[index]
        // The edit handler is remembered against goal, so a new entity for this row gets a new
        // handler.
        val goal = projection.goal
        // Tapping the card opens the goal editor; the handler is remembered per goal
        Surface(modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(goal) { GoalEditAction(goal = goal, editingGoal = editingGoal, showGoalEditor = showGoalEditor) }), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp) {
            GoalCardBody(projection = projection, goal = goal, onDeleteGoal = onDeleteGoal, contributingGoal = contributingGoal)
        }
    }
}
