/*
 * Exports a report through the real sheet and checks what the app hands out. launchAndExport seeds
 * one expense dated today and one dated 90 days back, picks a format and a range by tag, and
 * presses share or save. waitForStarted then catches the intent the activity fired. With it, each
 * test locates the file written under the cache's exports folder and checks what it contains
 * against the chosen range.
 */
package com.example.ui.components

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.example.AppUiTest
import com.example.MainActivity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.ui.viewmodel.ReportRange
import com.example.util.AppDate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

// Text is measured for real, so a chip row too narrow for its chips squeezes them as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportReportSheetTest : AppUiTest() {

    /**
     * format and range must match the names used in the tags. range must also name a ReportRange
     * constant, because valueOf throws on any other name.
     */
    private fun launchAndExport(format: String, range: String, buttonTag: String): MainActivity {
        val today = AppDate.todayEpochDay()
        seed {
            saveCheckingAccount(CheckingAccount(accountName = "Everyday", startingBalanceCents = 100_000L, isOnboarded = true))
            saveTransaction(TransactionEntity(title = "Corner Grocer", amountCents = 4_250L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.GROCERIES, dateEpochDay = today))
            saveTransaction(TransactionEntity(title = "Old Hardware Store", amountCents = 9_900L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.SHOPPING, dateEpochDay = today - 90))
        }
        // The activity is captured so its Robolectric shadow can later report the intents it
        // started.
        lateinit var activity: MainActivity
        launchApp().onActivity { activity = it }
        waitForText("Everyday")
        compose.onNodeWithTag("quick_export").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("export_format_$format").performScrollTo().performClick()
        compose.onNodeWithTag("export_range_$range").performScrollTo().performClick()
        assertOnOneLine(ReportRange.valueOf(range).label)
        compose.onNodeWithTag(buttonTag).performSemanticsAction(SemanticsActions.OnClick)
        return activity
    }

    private fun waitForStarted(activity: Activity): Intent {
        var started: Intent? = null
        eventually {
            // An intent may be started either for a result or plainly, so both queues are checked,
            // the result queue first.
            started = shadowOf(activity).nextStartedActivityForResult?.intent ?: shadowOf(activity).nextStartedActivity
            started != null
        }
        // The non-null assertion relies on eventually having returned only after it saw a started
        // intent.
        return started!!
    }

    @Test
    fun sharingACsvOfTheLast30DaysOffersTheFileThroughTheChooser() {
        val activity = launchAndExport("CSV", "LAST_30_DAYS", "export_share_button")
        val chooser = waitForStarted(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent. That intent's stream Uri comes from the app's file
        // provider, and its last segment is the exported file's name.
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.fileprovider", uri.authority)
        val csv = File(File(app.cacheDir, "exports"), uri.lastPathSegment!!).readText()
        // Only today's entry falls within the last 30 days, so the entry from 90 days back must be
        // absent.
        assertTrue(csv.contains("Corner Grocer"))
        assertFalse(csv.contains("Old Hardware Store"))
    }

    @Test
    fun savingAPdfCopiesItToThePickedDocument() {
        val activity = launchAndExport("PDF", "ALL_TIME", "export_save_button")
        val request = waitForStarted(activity)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The suggested document title is the generated file's name. It is used both to find the
        // file in the exports folder and in the confirmation text.
        val name = request.getStringExtra(Intent.EXTRA_TITLE)!!
        assertTrue(name.endsWith(".pdf"))
        val target = File(app.filesDir, "picked.pdf")
        // Answering the request with a file Uri plays the user's choice of document, and the app
        // then copies the export into that file.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        val generated = File(File(app.cacheDir, "exports"), name)
        waitForText("Saved $name")
        val pdf = target.readText()
        // The copy must read the same as the generated PDF, and with the all-time range it holds
        // both seeded entries.
        assertEquals(generated.readText(), pdf)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Corner Grocer") && pdf.contains("Old Hardware Store"))
    }
}
