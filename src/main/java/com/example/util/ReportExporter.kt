/*
 * Builds a financial report from a dashboard snapshot, a transaction list and recurring bills,
 * either as CSV text or as an A4 PDF. Both formats are written into an "exports" folder under the
 * app cache. Both generators keep only transactions inside an inclusive epoch-day range, where a
 * null bound means no limit, and name the file after the snapshot's day. The PDF path draws one
 * page at a time with a running vertical offset and starts a new page when that offset nears the
 * bottom. shareFile and copyFileToUri then take a file returned by either generator; shareFile
 * depends on a FileProvider registered under the package name plus ".fileprovider" that covers the
 * exports folder.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.TransactionType
import com.example.domain.FinancialDashboardSnapshot
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Generates CSV and PDF financial reports in the cache directory, and shares them
 * through androidx.core.content.FileProvider URIs.
 */
object ReportExporter {

    /**
     * mkdirs returns false when the folder already exists, which is the usual case after the first
     * export, so its result is not checked.
     */
    private fun exportDir(context: Context): File {
        val dir = File(context.cacheDir, "exports")
        dir.mkdirs()
        return dir
    }

    /**
     * Builds a CSV ledger report containing dashboard overview metrics, category budgets,
     * recurring bills and the transactions within the optional date range.
     */
    fun generateCsvFile(
        context: Context,
        snapshot: FinancialDashboardSnapshot,
        transactions: List<TransactionEntity>,
        bills: List<RecurringBillEntity>,
        startEpochDay: Long?,
        endEpochDay: Long?
    ): File {
        // Dashes are stripped from the formatted snapshot date, so two exports from the same
        // snapshot day get the same name and the later one replaces the earlier file.
        val fileName = "ledgerflow_report_${AppDate.formatIso(snapshot.todayEpochDay).replace("-", "")}.csv"
        val file = File(exportDir(context), fileName)

        // Both bounds are inclusive: with start 100 and end 105, days 100 and 105 are kept. A null
        // start keeps everything up to the end, and a start after the end keeps nothing.
        val filteredTx = transactions.filter {
            val afterStart = startEpochDay == null || it.dateEpochDay >= startEpochDay
            val beforeEnd = endEpochDay == null || it.dateEpochDay <= endEpochDay
            afterStart && beforeEnd
        }

        val builder = StringBuilder()
        // 1. Dashboard Summary
        builder.appendLine("LedgerFlow Financial Report")
        // Only values pass through csvCell, so commas or quotes in account names and formatted
        // amounts stay inside one cell; the label column is written literally.
        builder.appendLine("Generated,${csvCell(AppDate.formatFull(snapshot.todayEpochDay))}")
        builder.appendLine("Checking Account,${csvCell(snapshot.account.accountName)}")
        builder.appendLine("Current Checking Balance,${csvCell(CurrencyFormat.formatCents(snapshot.currentCheckingBalanceCents))}")
        builder.appendLine("Month-to-Date Income,${csvCell(CurrencyFormat.formatCents(snapshot.monthToDateIncomeCents))}")
        builder.appendLine("Month-to-Date Expenses,${csvCell(CurrencyFormat.formatCents(snapshot.monthToDateExpenseCents))}")
        // The projected balance comes from firstOfNextMonthForecast, while the next line's net
        // savings comes from monthlyForecast, so the two figures can cover different periods.
        builder.appendLine("Projected Balance (${AppDate.formatShort(snapshot.firstOfNextMonthEpochDay)}),${csvCell(CurrencyFormat.formatCents(snapshot.firstOfNextMonthForecast.projectedEndBalanceCents))}")
        builder.appendLine("Projected 30-Day Net Savings,${csvCell(CurrencyFormat.formatCents(snapshot.monthlyForecast.netChangeCents, true))}")
        builder.appendLine("Cash Flow Model,${csvCell(snapshot.monthlyForecast.seasonalNote)}")
        builder.appendLine()

        // 2. Budgets Breakdown
        builder.appendLine("CATEGORY BREAKDOWN (CURRENT MONTH)")
        // Four columns, in the same order as each row appended below.
        builder.appendLine("Category,Spent,Monthly Budget,Share")
        snapshot.categoryBreakdown.forEach { cat ->
            val share = "%.1f%%".format(Locale.US, cat.shareFraction * 100f)
            // A limit of zero or less is shown as "No cap" rather than as an amount.
            val budgetStr = if (cat.budgetLimitCents > 0) CurrencyFormat.formatCents(cat.budgetLimitCents) else "No cap"
            builder.appendLine(
                "${csvCell(cat.category.displayName)},${csvCell(CurrencyFormat.formatCents(cat.spentCents))},${csvCell(budgetStr)},$share"
            )
        }
        builder.appendLine()

        // 3. Recurring Bills Schedule
        builder.appendLine("RECURRING BILLS & INCOME")
        builder.appendLine("Name,Paid To / From,Type,Category,Amount,Frequency,Next Due Date,Auto-Pay")
        // Every bill is listed here, active or not; the PDF shows only active bills, and at most
        // twelve of them.
        bills.forEach { b ->
            builder.appendLine(
                listOf(
                    csvCell(b.name),
                    csvCell(b.payee),
                    csvCell(b.type.label),
                    csvCell(b.category.displayName),
                    csvCell(CurrencyFormat.formatCents(b.amountCents)),
                    csvCell(b.frequency.label),
                    csvCell(AppDate.formatIso(b.nextDueEpochDay)),
                    if (b.autoPay) "Yes" else "No"
                ).joinToString(",")
            )
        }
        builder.appendLine()

        // 4. Ledger Activity
        builder.appendLine("TRANSACTION LEDGER")
        builder.appendLine("Date,Title,Paid To / From,Type,Category,Amount,Notes")
        // Income keeps its positive amount and every other type is negated, so an expense stored
        // as 1250 cents is formatted from -1250.
        filteredTx.forEach { t ->
            val signedAmount = if (t.type == TransactionType.INCOME) t.amountCents else -t.amountCents
            builder.appendLine(
                listOf(
                    csvCell(AppDate.formatIso(t.dateEpochDay)),
                    csvCell(t.title),
                    csvCell(t.payee),
                    csvCell(t.type.label),
                    csvCell(t.category.displayName),
                    csvCell(CurrencyFormat.formatCents(signedAmount, true)),
                    csvCell(t.notes)
                ).joinToString(",")
            )
        }

        // The whole report is written in one call as UTF-8 text, replacing any existing file with
        // this name.
        file.writeText(builder.toString(), Charsets.UTF_8)
        return file
    }

    /**
     * Lays out an A4 PDF report using the platform API (android.graphics.pdf.PdfDocument).
     */
    fun generatePdfFile(
        context: Context,
        snapshot: FinancialDashboardSnapshot,
        transactions: List<TransactionEntity>,
        bills: List<RecurringBillEntity>,
        startEpochDay: Long?,
        endEpochDay: Long?
    ): File {
        val fileName = "ledgerflow_report_${AppDate.formatIso(snapshot.todayEpochDay).replace("-", "")}.pdf"
        val file = File(exportDir(context), fileName)

        val filteredTx = transactions.filter {
            val afterStart = startEpochDay == null || it.dateEpochDay >= startEpochDay
            val beforeEnd = endEpochDay == null || it.dateEpochDay <= endEpochDay
            afterStart && beforeEnd
        }

        val pdfDocument = PdfDocument()
        // 595 by 842 points is the A4 page size that PdfDocument page dimensions are given in.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 40f

        // page, pageInfo and canvas are vars because advancePage replaces them, so drawing code
        // must read canvas again after any page break.
        var pageNumber = 1
        var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas

        // Colors & Paints
        val primaryPaint = Paint().apply { color = Color.rgb(11, 59, 46) } // Deep emerald header
        val accentPaint = Paint().apply { color = Color.rgb(243, 246, 244) } // Sage tinting
        val linePaint = Paint().apply { color = Color.rgb(212, 221, 215); strokeWidth = 1f }
        val titleWhitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val subtitleWhitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(209, 250, 229) // Soft sage mint
            textSize = 11f
        }
        val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(11, 59, 46)
            textSize = 13f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(25, 35, 30)
            textSize = 10.5f
        }
        val textGreyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(80, 96, 88)
            textSize = 9.5f
        }
        val incomePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(5, 150, 105)
            textSize = 10.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val expensePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(220, 38, 38)
            textSize = 10.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // yOffset is the text baseline for the next line, measured downward from the top of the
        // current page.
        var yOffset = margin

        // The current page is finished before the next is started, because PdfDocument allows only
        // one open page at a time. Continuation pages start at 50 and carry no header band.
        fun advancePage() {
            pdfDocument.finishPage(page)
            pageNumber++
            pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            page = pdfDocument.startPage(pageInfo)
            canvas = page.canvas
            yOffset = 50f
        }

        // 1. Header Block
        canvas.drawRect(0f, 0f, pageWidth.toFloat(), 88f, primaryPaint)
        // The header band covers the first 88 points of page one only, and the title and subtitle
        // baselines fall inside it.
        canvas.drawText("LedgerFlow Financial Report", margin, 38f, titleWhitePaint)
        canvas.drawText(
            "${snapshot.account.accountName}  •  Generated ${AppDate.formatFull(snapshot.todayEpochDay)}",
            margin, 60f, subtitleWhitePaint
        )
        // Content starts 24 points below the header band.
        yOffset = 112f

        // 2. Dashboard Metrics Box
        canvas.drawRoundRect(margin, yOffset, pageWidth - margin, yOffset + 108f, 10f, 10f, accentPaint)
        // The box spans 108 points from yOffset, and its five text baselines sit 22, 42, 60, 78
        // and 96 points below its top.
        canvas.drawText("Account & Predictive Cash-Flow Summary", margin + 14f, yOffset + 22f, headingPaint)

        canvas.drawText(
            "Current Checking Balance: ${CurrencyFormat.formatCents(snapshot.currentCheckingBalanceCents)}",
            margin + 14f, yOffset + 42f, bodyPaint
        )
        canvas.drawText(
            "MTD Income: ${CurrencyFormat.formatCents(snapshot.monthToDateIncomeCents)}   |   MTD Expenses: ${CurrencyFormat.formatCents(snapshot.monthToDateExpenseCents)}",
            margin + 14f, yOffset + 60f, bodyPaint
        )
        canvas.drawText(
            "Projected (${AppDate.formatShort(snapshot.firstOfNextMonthEpochDay)}): ${CurrencyFormat.formatCents(snapshot.firstOfNextMonthForecast.projectedEndBalanceCents)} (${CurrencyFormat.formatCents(snapshot.firstOfNextMonthForecast.netChangeCents, true)} net)",
            margin + 14f, yOffset + 78f, bodyPaint
        )
        canvas.drawText(
            "Cash Flow Model: ${snapshot.monthlyForecast.seasonalNote}",
            margin + 14f, yOffset + 96f, textGreyPaint
        )
        // This skips the box plus a 20-point gap, moving the baseline from 112 to 240.
        yOffset += 108f + 20f

        // 3. Budgets Breakdown
        canvas.drawText("Category Spending (Current Month)", margin, yOffset, headingPaint)
        yOffset += 16f
        // With an empty breakdown, one placeholder line takes the place of the rows.
        if (snapshot.categoryBreakdown.isEmpty()) {
            canvas.drawText("No categorized expenses recorded this month.", margin, yOffset, textGreyPaint)
            yOffset += 18f
        } else {
            snapshot.categoryBreakdown.forEach { cat ->
                if (yOffset > pageHeight - 60f) {
                    // A page break happens once the baseline passes 782 (842 - 60).
                    advancePage()
                }
                // Whole percentages here, unlike the CSV's one decimal place.
                val share = "%.0f%%".format(Locale.US, cat.shareFraction * 100f)
                canvas.drawText(
                    "${cat.category.displayName} ($share)",
                    margin, yOffset, bodyPaint
                )
                // The amount text starts at a fixed x of 465 (595 - 40 - 90) and extends rightward
                // from there.
                canvas.drawText(
                    CurrencyFormat.formatCents(cat.spentCents),
                    pageWidth - margin - 90f, yOffset, bodyPaint
                )
                yOffset += 16f
            }
        }

        yOffset += 12f
        canvas.drawLine(margin, yOffset, pageWidth - margin, yOffset, linePaint)
        yOffset += 20f

        // 4. Recurring Schedules
        if (yOffset > pageHeight - 100f) {
            // A stricter 100-point threshold keeps this heading out of the bottom 100 points of
            // the page.
            advancePage()
        }
        // The count covers all active bills, while only the first twelve are drawn, so the heading
        // can show more bills than the rows that follow.
        canvas.drawText("Active Recurring Bills & Income (${bills.filter { it.isActive }.size})", margin, yOffset, headingPaint)
        yOffset += 16f
        val activeBills = bills.filter { it.isActive }.take(12)
        activeBills.forEach { b ->
            if (yOffset > pageHeight - 60f) {
                advancePage()
            }
            // Income is drawn in the green paint and every other type in the red paint, with the
            // same sign rule as the CSV.
            val amountPaint = if (b.type == TransactionType.INCOME) incomePaint else expensePaint
            val signedAmount = if (b.type == TransactionType.INCOME) b.amountCents else -b.amountCents
            // A blank payee drops the " - payee" part entirely.
            val payeeSuffix = if (b.payee.isNotBlank()) " - ${b.payee}" else ""
            canvas.drawText(
                "${b.name}$payeeSuffix (${b.frequency.label}) • Due ${AppDate.formatShort(b.nextDueEpochDay)}",
                margin, yOffset, bodyPaint
            )
            canvas.drawText(
                CurrencyFormat.formatCents(signedAmount, true),
                pageWidth - margin - 90f, yOffset, amountPaint
            )
            yOffset += 16f
        }

        yOffset += 12f
        canvas.drawLine(margin, yOffset, pageWidth - margin, yOffset, linePaint)
        yOffset += 20f

        // 5. Filtered Timeline
        if (yOffset > pageHeight - 90f) {
            advancePage()
        }
        canvas.drawText("Transactions (${filteredTx.size})", margin, yOffset, headingPaint)
        yOffset += 18f

        filteredTx.forEach { t ->
            if (yOffset > pageHeight - 50f) {
                advancePage()
            }
            val signedAmount = if (t.type == TransactionType.INCOME) t.amountCents else -t.amountCents
            val amountPaint = if (t.type == TransactionType.INCOME) incomePaint else expensePaint

            canvas.drawText(AppDate.formatIso(t.dateEpochDay), margin, yOffset, textGreyPaint)
            
            // Only the title is cut to 32 characters; the category name is appended in full.
            val titleCol = t.title.take(32) + " (${t.category.displayName})"
            canvas.drawText(titleCol, margin + 74f, yOffset, bodyPaint)

            // Amounts here start at x 467, two points right of the column used in the earlier
            // sections.
            canvas.drawText(
                CurrencyFormat.formatCents(signedAmount, true),
                pageWidth - margin - 88f, yOffset, amountPaint
            )
            yOffset += 16f
        }

        // The last open page must be finished before writeTo, which writes only finished pages.
        pdfDocument.finishPage(page)

        // The finally block closes the document even when the write throws, and the exception
        // still reaches the caller.
        try {
            FileOutputStream(file).use { stream ->
                pdfDocument.writeTo(stream)
            }
        } finally {
            pdfDocument.close()
        }
        return file
    }

    /**
     * Wraps and shares the file using androidx.core.content.FileProvider and standard SEND intent.
     */
    fun shareFile(context: Context, file: File, mimeType: String, chooserTitle: String) {
        // This authority has to match the FileProvider declared for the app, or getUriForFile
        // throws.
        val authority = "${context.packageName}.fileprovider"
        val uri: Uri = FileProvider.getUriForFile(context, authority, file)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // The read grant lets the receiving app open the content URI without holding storage
            // permissions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // The chooser wraps the send intent, so the user picks a target app each time.
        context.startActivity(Intent.createChooser(shareIntent, chooserTitle))
    }

    /**
     * Copies the exported file to the given content URI; returns false if anything fails.
     */
    fun copyFileToUri(context: Context, sourceFile: File, targetUri: Uri): Boolean {
        // True only when the resolver returned a stream and the full copy finished. A null stream
        // gives false through the null check, and any thrown error gives false through the catch.
        return try {
            context.contentResolver.openOutputStream(targetUri)?.use { outputStream ->
                sourceFile.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            } != null
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Every cell is quoted and embedded quotes are doubled, so a"b becomes "a""b", and commas or
     * line breaks inside the value stay in one cell.
     */
    private fun csvCell(raw: String): String {
        // Safe RFC 4180 escaping
        val escaped = raw.replace("\"", "\"\"")
        return "\"$escaped\""
    }
}
