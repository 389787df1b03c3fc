package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.example.AppUiTest
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount

/** Opens the bills or income tab over seeded schedules and waits for what the view model stores. */
abstract class RecurringScreenTest : AppUiTest() {

    protected fun openTab(tag: String, vararg schedules: RecurringBillEntity) {
        seed {
            saveCheckingAccount(CheckingAccount(accountName = "Main Checking", isOnboarded = true))
            schedules.forEach { saveRecurringBill(it) }
        }
        launchApp()
        eventually { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
    }

    protected fun stored() = repository().recurringBills.now()

    /** Waits until the screen shows a node that matches (the list follows the stored rows a moment later). */
    protected fun waitForNode(matcher: SemanticsMatcher) =
        eventually { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitForStored(predicate: (List<RecurringBillEntity>) -> Boolean) = eventually { predicate(stored()) }

    /**
     * Clicks through the node's click action: the editor's rows and the list's cards may lie outside
     * the small Robolectric window, where an injected touch would not reach them.
     */
    protected fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Brings a row of the screen's list into composition (the list composes only what fits), waiting
     * for the row to appear.
     */
    protected fun scrollListTo(matcher: SemanticsMatcher) = eventually {
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }.isSuccess
    }
}
