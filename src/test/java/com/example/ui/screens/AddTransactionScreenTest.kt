/*
 * Exercises the add and edit transaction form end to end. Each test starts from a seeded account
 * of $1,000.00, fills fields by tag and saves. It then reads the stored rows through the
 * repository, polling because saving runs off the main thread. The checks cover date picking, the
 * form's validation messages in the order it raises them, editing from the ledger, loan-tagged
 * payments, merchant-based category suggestions and prefilling from a scanned receipt image.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.AppUiTest
import com.example.data.local.LoanEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.util.AppDate
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AddTransactionScreenTest : AppUiTest() {

    @Before
    fun onboardedAccount() {
        // Runs before each test, so every launch opens past onboarding with a starting balance of
        // 100,000 cents.
        seed { saveCheckingAccount(CheckingAccount(accountName = "Everyday", startingBalanceCents = 100_000L, isOnboarded = true)) }
    }

    /**
     * Returns the launch scenario so a test can reach the activity, after opening the form from
     * the floating add button.
     */
    private fun openAddScreen() = launchApp().also {
        waitForTag("fab_add_transaction")
        compose.onNodeWithTag("fab_add_transaction").performClick()
        waitForText("Log Transaction")
    }

    /**
     * The form scrolls, so each field is scrolled into view before it receives input.
     */
    private fun field(tag: String) = compose.onNodeWithTag(tag).performScrollTo()

    private fun save() = compose.onNodeWithTag("save_transaction_button").performScrollTo().performClick()

    /** The stored rows once [done] holds for them (saving runs off the main thread). */
    private fun stored(done: (List<TransactionEntity>) -> Boolean = { it.isNotEmpty() }): List<TransactionEntity> {
        eventually { done(repository().transactions.now()) }
        return repository().transactions.now()
    }

    @Test
    fun anExpenseWithPickedCategoryAndDateShowsInTheLedgerWithTheNewBalance() {
        openAddScreen()
        field("tx_title_input").performTextInput("Office supplies")
        field("tx_payee_input").performTextInput("Staples")
        field("tx_amount_input").performTextInput("42.50")
        compose.onNodeWithText("Shopping").performScrollTo().performClick()
        val yesterday = AppDate.todayEpochDay() - 1
        compose.onNodeWithText("Transaction Date").performScrollTo().performClick()
        // The date dialog is switched to text entry, where the date is typed as month, day and
        // four-digit year digits. For example, March 9, 2026 is entered as 03092026.
        compose.onNodeWithContentDescription("text input", substring = true).performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(
            "%02d%02d%d".format(AppDate.monthOf(yesterday), AppDate.dayOfMonthOf(yesterday), AppDate.yearOf(yesterday)))
        compose.onNodeWithTag("date_picker_confirm").performClick()
        save()

        // 42.50 is stored as 4,250 cents, together with the picked category and yesterday's date.
        val tx = stored().single()
        assertEquals(listOf("Office supplies", "Staples"), listOf(tx.title, tx.payee))
        assertEquals(4_250L, tx.amountCents)
        assertEquals(ExpenseCategory.SHOPPING, tx.category)
        assertEquals(yesterday, tx.dateEpochDay)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithTag("nav_ledger").performClick()
        waitForText("Office supplies")
        // The ledger balance is the starting 100,000 cents less 4,250, which is 95,750, shown as
        // $957.50.
        compose.onNodeWithTag("ledger_current_balance").assertTextEquals("$957.50")
    }

    @Test
    fun anEmptyTitleAnUntaggedLoanLinkAndAZeroAmountAreRefused() {
        // With a loan on file, the form refuses saves in this order: an empty title first, then a
        // loan tag with no loan picked, then a zero amount.
        seed { saveLoan(LoanEntity(name = "Car Note", startingBalanceCents = 500_000L)) }
        openAddScreen()
        save()
        waitForText("Please provide a descriptive name for the transaction.")
        field("tx_title_input").performTextInput("Monthly installment")
        compose.onNodeWithTag("tx_loan_payment_switch").performScrollTo().performClick()
        save()
        waitForText("Please select a linked loan account when tagging a loan payment.")
        // The switch is turned off again so the loan check no longer stops the save before the
        // amount is checked.
        compose.onNodeWithTag("tx_loan_payment_switch").performScrollTo().performClick()
        field("tx_amount_input").performTextInput("0")
        save()
        waitForText("Transaction amount must be strictly greater than zero.")
        // None of the refused saves stored a row.
        assertTrue(repository().transactions.now().isEmpty())
    }

    @Test
    fun editingAnEntryFromTheLedgerChangesItsRow() {
        seed { saveTransaction(TransactionEntity(title = "Cinema", amountCents = 1_500L, type = TransactionType.EXPENSE,
            category = ExpenseCategory.OTHER, dateEpochDay = AppDate.todayEpochDay(), payee = "AMC")) }
        launchApp()
        waitForTag("nav_ledger")
        compose.onNodeWithTag("nav_ledger").performClick()
        waitForText("Cinema")
        // Each ledger row has an edit control described as "Edit" followed by the row's title.
        compose.onNodeWithContentDescription("Edit Cinema").performClick()
        waitForText("Edit Transaction")
        field("tx_title_input").performTextReplacement("Cinema and snacks")
        field("tx_amount_input").performTextReplacement("19.99")
        compose.onNodeWithText("SAVE CHANGES").performScrollTo().performClick()
        waitForText("Cinema and snacks")
        // Changing 1,500 cents to 1,999 leaves 100,000 - 1,999 = 98,001, shown as $980.01.
        compose.onNodeWithTag("ledger_current_balance").assertTextEquals("$980.01")
        // The wait is on the new amount, not on any row, because the seeded row exists from the
        // start. A single row that keeps the payee shows the edit changed it in place.
        val tx = stored { it.single().amountCents == 1_999L }.single()
        assertEquals(listOf("Cinema and snacks", "AMC"), listOf(tx.title, tx.payee))
    }

    @Test
    fun aPaymentTaggedToALoanLowersItsRemainingBalance() {
        // seed hands back the value of its block, here the id of the saved loan.
        val loanId = seed { saveLoan(LoanEntity(name = "Car Note", lender = "Credit Union", startingBalanceCents = 500_000L)) }
        openAddScreen()
        field("tx_title_input").performTextInput("Monthly installment")
        field("tx_amount_input").performTextInput("250")
        compose.onNodeWithTag("tx_loan_payment_switch").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Select Linked Loan").performScrollTo().performClick()
        compose.onNodeWithText("Car Note").performClick()
        save()
        val tx = stored().single()
        assertEquals(loanId, tx.loanId)
        // Tagging the payment to a loan stores it as LOAN_PAYMENT even though no category was
        // picked.
        assertEquals(ExpenseCategory.LOAN_PAYMENT, tx.category)
        compose.onNodeWithContentDescription("Back").performClick()
        // The dashboard shows the loan's remainder: 500,000 less 25,000 cents is 475,000, shown as
        // $4,750.00 left.
        compose.onNodeWithTag("dashboard_list").performScrollToNode(hasText("$4,750.00 left", substring = true))
    }

    @Test
    fun aKnownMerchantSuggestsItsCategoryAndTheAlternateChipOverridesIt() {
        openAddScreen()
        field("tx_payee_input").performTextInput("Starbucks")
        // The merchant name alone picks the category, shows the suggestion banner and selects that
        // category's chip.
        waitForText("Auto-matched: Dining Out")
        compose.onNodeWithTag("tx_category_suggestion_banner").assertExists()
        compose.onNode(hasText("Dining Out") and isSelected()).assertExists()
        // A bare "gas" expense reads as vehicle fuel and offers home gas as the alternate.
        field("tx_payee_input").performTextReplacement("")
        field("tx_title_input").performTextInput("gas")
        waitForText("Best fit: Transport", substring = true)
        // Tapping the alternate chip picks Utilities over the suggested Transport.
        compose.onNodeWithText("Or use: Home Gas (Utilities)").performScrollTo().performClick()
        // The picked category survives later typing.
        field("tx_title_input").performTextReplacement("gas refill")
        field("tx_amount_input").performTextInput("30")
        save()
        assertEquals(ExpenseCategory.UTILITIES, stored().single().category)
    }

    @Test
    fun aGalleryImageInScanModePrefillsTheFormAndTheSavedRowKeepsItsUri() {
        val image = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")
        // A real 60 by 120 PNG is served for the picker Uri, so the scan has an image it can
        // decode.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(image) { png.inputStream() }
        val scenario = openAddScreen()
        compose.onNodeWithTag("mode_scan_receipt").performClick()
        compose.onNodeWithTag("pick_receipt_photo_button").performScrollTo().performClick()
        // The photo picker's request is answered with the registered Uri, as if a user had chosen
        // that image.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(image))
        }
        // The scan fills the title with Receipt Entry, and the amount is then typed over.
        waitForText("Offline receipt preview", substring = true)
        compose.onNodeWithTag("tx_title_input").assertTextContains("Receipt Entry")
        field("tx_amount_input").performTextReplacement("18.25")
        save()
        val tx = stored().single()
        // The row keeps the image Uri as text. The amount 18.25 becomes 1,825 cents, and GROCERIES
        // is stored even though no category was tapped.
        assertEquals(image.toString(), tx.receiptUri)
        assertEquals(1_825L, tx.amountCents)
        assertEquals(ExpenseCategory.GROCERIES, tx.category)
    }
}
