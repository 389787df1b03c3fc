package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoGraph
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.ui.theme.GoldBright

// Three rising bars with a trend line drawn above them.
internal val growthChartIcon: @Composable () -> Unit = @Composable {
    // Padding is applied before the Canvas measures, so every fraction below is a share of the
    // inner area, not the full slot.
    Canvas(modifier = Modifier.fillMaxSize().padding(6.dp)) {
        val w = size.width
        val h = size.height
        // Bars start at 0.06, 0.39 and 0.72 of the width. With a 0.22 width that leaves two equal
        // 0.11 gaps and a 0.06 margin on each side, since the last bar ends at 0.94.
        val barWidth = 0.22f * w
        // Each top plus its height equals 1.0 (for example 0.56 + 0.44), so all three bars share
        // the bottom edge and each is 0.2 of the height taller than the one before.
        drawRoundRect(
            color = Color(0xFFF4FBF7),
            topLeft = Offset(0.06f * w, 0.56f * h),
            size = Size(barWidth, 0.44f * h),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
        drawRoundRect(
            color = Color(0xFFF4FBF7),
            topLeft = Offset(0.39f * w, 0.36f * h),
            size = Size(barWidth, 0.64f * h),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
        drawRoundRect(
            color = Color(0xFFF4FBF7),
            topLeft = Offset(0.72f * w, 0.16f * h),
            size = Size(barWidth, 0.84f * h),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
        // Canvas y grows downward, so falling y values make the line rise from left to right. Each
        // point sits above its bar top, for example 0.4 against 0.56.
        val path = Path()
        path.moveTo(w * 0.1f, 0.4f * h)
        // An x of 0.5 is the centre of the middle bar (0.39 + 0.11).
        path.lineTo(w * 0.5f, 0.2f * h)
        path.lineTo(w * 0.88f, 0.04f * h)
        // The path is never closed, so it is only stroked. Round caps extend each end by half the
        // stroke width, here 1dp.
        drawPath(
            path = path,
            color = GoldBright,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

internal val offlineBadge: @Composable () -> Unit = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This icon has no content description because the text beside it already states what the
        // badge means.
        Icon(Icons.Rounded.Smartphone, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White)
        Spacer(Modifier.width(5.dp))
        Text("100% Offline", color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

internal val accountNameLabel: @Composable () -> Unit = @Composable {
    Text("Account Name")
}

internal val budgetCapLabel: @Composable () -> Unit = @Composable {
    // The backslash keeps the dollar sign literal instead of starting a string template.
    Text("Monthly Spending Budget Cap (\$, optional)")
}

internal val budgetCapPlaceholder: @Composable () -> Unit = @Composable {
    Text("e.g. 2500.00")
}

internal val incomeNameLabel: @Composable () -> Unit = @Composable {
    Text("Income Label")
}

internal val incomeAmountPlaceholder: @Composable () -> Unit = @Composable {
    Text("e.g. 1200.00")
}

internal val removeIncomeIcon: @Composable () -> Unit = @Composable {
    // This is an icon-only control, so its description is what accessibility services announce.
    Icon(Icons.Rounded.DeleteOutline, contentDescription = "Remove income")
}

/**
 * The RowScope receiver means this content must run inside a Row scope. The icon is emitted first,
 * so it sits before the text.
 */
internal val saveIncomeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Save Income & Add Another")
}

internal val incomeBackButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // Auto-mirrored arrows flip in right-to-left layouts.
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("Back")
}

internal val nextAddIncomeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The text is emitted before the arrow so that the arrow trails the label.
    Text("Next: Add Income")
    Spacer(Modifier.width(6.dp))
    Icon(Icons.AutoMirrored.Rounded.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val billNameLabel: @Composable () -> Unit = @Composable {
    Text("Bill Name (e.g. Electricity, Gas, Cell Phone)")
}

internal val billPayeeLabel: @Composable () -> Unit = @Composable {
    Text("Paid To / Company (e.g. Duke Energy, T-Mobile)")
}

internal val billAmountLabel: @Composable () -> Unit = @Composable {
    Text("Bill Amount (\$)")
}

internal val addBillButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Add This Recurring Bill")
}

internal val billsBackButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("Back")
}

internal val removeBillIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Rounded.DeleteOutline, contentDescription = "Remove bill")
}

internal val billAmountPlaceholder: @Composable () -> Unit = @Composable {
    Text("e.g. 145.00")
}

internal val addLoanYesLabel: @Composable () -> Unit = @Composable {
    Text("Yes, add loan / debt")
}

internal val noLoansLabel: @Composable () -> Unit = @Composable {
    Text("No loans right now")
}

internal val loanNameLabel: @Composable () -> Unit = @Composable {
    Text("Loan Name (e.g. Honda Car Loan, Chase Visa Debt)")
}

internal val loanTotalOwedLabel: @Composable () -> Unit = @Composable {
    Text("Total Owed (\$)")
}

internal val loanTotalOwedPlaceholder: @Composable () -> Unit = @Composable {
    Text("12000.00")
}

internal val loanMonthlyPayLabel: @Composable () -> Unit = @Composable {
    Text("Monthly Pay (\$, opt.)")
}

internal val removeLoanIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Rounded.DeleteOutline, contentDescription = "Remove loan")
}

internal val loanMonthlyPayPlaceholder: @Composable () -> Unit = @Composable {
    Text("350.00")
}

internal val lenderLabel: @Composable () -> Unit = @Composable {
    Text("Lender / Card Issuer (optional)")
}

internal val addLoanButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Add Loan to Track")
}

internal val pinLabel: @Composable () -> Unit = @Composable {
    Text("4-Digit PIN")
}

internal val pinBackButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("Back")
}

internal val finishButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Finish & Open Ledger")
}

internal val sampleDataButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Rounded.AutoGraph, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Or load optional sample demo data")
}
