/*
 * Drives the account settings sheet through the running app. Each test seeds an onboarded account
 * and opens the sheet from the dashboard's quick settings. It then checks both the screen and the
 * stored account after saving a new name and balance, setting and removing a PIN, or resetting.
 */
package com.example.ui.components

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.AppUiTest
import com.example.data.model.CheckingAccount
import com.example.data.model.RecurrenceFrequency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

// Text is measured for real, so a chip row too narrow for its chips squeezes them as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountSettingsSheetTest : AppUiTest() {

    /**
     * Seeding comes before launchApp so the dashboard opens on the stored account named Everyday.
     * Waiting for the sheet's title keeps later taps from racing the sheet as it opens.
     */
    private fun openSettings() {
        seed { saveCheckingAccount(CheckingAccount(accountName = "Everyday", startingBalanceCents = 100_000L, isOnboarded = true)) }
        launchApp()
        waitForText("Everyday")
        click("quick_settings")
        waitForText("Account Settings")
    }

    // Taps go through the node's click action, as the sheet runs past Robolectric's small screen.
    private fun click(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun savingANewNameAndBalanceShowsThemOnTheDashboard() {
        openSettings()
        compose.onNodeWithTag("settings_name_input").performTextReplacement("Joint Checking")
        // The balance field takes dollars, so 2500 shows as $2,500.00 on the dashboard.
        compose.onNodeWithTag("settings_balance_input").performTextReplacement("2500")
        compose.onNodeWithText("Yearly").performScrollTo().performClick()
        // The frequency chip's label must stay on one line, which the native graphics mode makes
        // it possible to measure.
        assertOnOneLine("Yearly")
        click("settings_save_button")
        // Saving does not take effect at once, so the dashboard is polled until the tagged balance
        // shows the new amount.
        eventually {
            compose.onAllNodes(hasTestTag("checking_balance") and hasText("$2,500.00")).fetchSemanticsNodes().isNotEmpty()
        }
        // The sheet has closed, so the name shown is the dashboard's.
        compose.onNodeWithTag("settings_name_input").assertDoesNotExist()
        compose.onNodeWithText("Joint Checking").assertExists()
        assertEquals(RecurrenceFrequency.YEARLY, repository().checkingAccount.now().incomeFrequency)
    }

    @Test
    fun aPinSetInSettingsLocksTheAppAndCanBeRemoved() {
        openSettings()
        // Setting a PIN swaps in the lock button. Locking shows the passcode screen, and typing
        // the same PIN leads back to the dashboard.
        compose.onNodeWithTag("settings_pin_input").performTextInput("4321")
        click("settings_set_pin_button")
        waitForTag("settings_lock_button")
        click("settings_lock_button")
        waitForTag("passcode_input")
        compose.onNodeWithTag("passcode_input").performTextInput("4321")
        waitForTag("quick_settings")

        click("quick_settings")
        // Removing the PIN brings back the set button and clears the stored passcode flag.
        click("settings_remove_pin_button")
        waitForTag("settings_set_pin_button")
        assertFalse(repository().checkingAccount.now().isPasscodeEnabled)
    }

    @Test
    fun resetAfterConfirmingReturnsToOnboarding() {
        openSettings()
        click("settings_reset_button")
        // Reset needs a second, confirming tap. Afterwards the onboarding screen shows and the
        // stored account is no longer onboarded.
        click("settings_reset_confirm_button")
        waitForText("Get Started")
        assertFalse(repository().checkingAccount.now().isOnboarded)
    }
}
