package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.data.local.LoanEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.ui.components.AppDatePickerDialog
import com.example.ui.theme.BackgroundDeep
import com.example.ui.theme.ErrorRed
import com.example.ui.theme.PrimaryCyan
import com.example.ui.theme.PrimaryCyanSoft
import com.example.ui.theme.SuccessGreen
import com.example.ui.theme.SurfaceCard
import com.example.ui.theme.TextMuted
import com.example.ui.viewmodel.ReceiptScanDraft
import com.example.util.AppDate
import java.util.Locale

// Presets that fill in the title, type and category of common transactions.
private val quickExpenseOptions = listOf(
    TransactionQuickOption("Car Payment", "Car Payment", TransactionType.EXPENSE, ExpenseCategory.CAR_PAYMENT),
    TransactionQuickOption("Insurance Payment", "Insurance Payment", TransactionType.EXPENSE, ExpenseCategory.INSURANCE),
    TransactionQuickOption("Loan Payment", "Loan Payment", TransactionType.EXPENSE, ExpenseCategory.LOAN_PAYMENT),
    TransactionQuickOption("Credit Card Payment", "Credit Card Payment", TransactionType.EXPENSE, ExpenseCategory.CREDIT_CARD_PAYMENT),
    TransactionQuickOption("Utilities", "Utility Bill", TransactionType.EXPENSE, ExpenseCategory.UTILITIES),
    TransactionQuickOption("Groceries", "Grocery Store", TransactionType.EXPENSE, ExpenseCategory.GROCERIES),
    TransactionQuickOption("Dining Out", "Dining Out", TransactionType.EXPENSE, ExpenseCategory.DINING),
    TransactionQuickOption("Flight / Travel", "Flight Ticket", TransactionType.EXPENSE, ExpenseCategory.TRAVEL),
    TransactionQuickOption("Rent", "Monthly Rent", TransactionType.EXPENSE, ExpenseCategory.RENT_HOUSING),
    TransactionQuickOption("Subscription", "Subscription", TransactionType.EXPENSE, ExpenseCategory.SUBSCRIPTIONS)
)

/**
 * Both paycheck presets share the PAYCHECK category and differ only in label and title.
 */
private val quickIncomeOptions = listOf(
    TransactionQuickOption("Weekly Paycheck", "Weekly Paycheck", TransactionType.INCOME, ExpenseCategory.PAYCHECK),
    TransactionQuickOption("Bi-weekly Paycheck", "Bi-weekly Paycheck", TransactionType.INCOME, ExpenseCategory.PAYCHECK),
    TransactionQuickOption("Side Income", "Side Income", TransactionType.INCOME, ExpenseCategory.SIDE_INCOME)
)

/**
 * This form both creates and edits transactions; editing is chosen by a non-null existing
 * transaction. Saving goes through onSaveTransaction with amounts in whole cents and dates as
 * epoch days.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddTransactionScreen(
    isScanMode: Boolean,
    existingTransaction: TransactionEntity?,
    receiptScanDraft: ReceiptScanDraft?,
    isScanning: Boolean,
    onScanReceiptBitmap: (Bitmap, String) -> Unit,
    onClearScanDraft: () -> Unit,
    onSaveTransaction: (Long?, String, Long, TransactionType, ExpenseCategory, Long, String, String, Long?, String?) -> Unit,
    onBack: () -> Unit,
    initialTitle: String? = null,
    initialCategory: ExpenseCategory? = null,
    loans: List<LoanEntity> = emptyList()
) {
    val context = LocalContext.current
    val isEditMode = existingTransaction != null
    // These remember keys re-create each field's state when the transaction being edited, or the
    // preset title or category, changes. Without them a new argument would keep the old field
    // values.
    var showScanOptions by remember(isScanMode, existingTransaction) { mutableStateOf(isScanMode && !isEditMode) }
    var type by remember(initialTitle, existingTransaction) { mutableStateOf(existingTransaction?.type ?: TransactionType.EXPENSE) }
    var title by remember(existingTransaction, initialTitle) { mutableStateOf(existingTransaction?.title ?: initialTitle.orEmpty()) }
    var payee by remember(existingTransaction) { mutableStateOf(existingTransaction?.payee ?: "") }
    // The amount is formatted with Locale.US so the separator is always '.', which the amount
    // field's filter keeps. For example, 8550 cents shows as "85.50".
    var amountText by remember(existingTransaction) {
        mutableStateOf(
            existingTransaction?.amountCents?.let { String.format(Locale.US, "%.2f", it / 100.0) } ?: ""
        )
    }
    var category by remember(existingTransaction, initialCategory) {
        mutableStateOf(existingTransaction?.category ?: initialCategory ?: ExpenseCategory.GROCERIES)
    }
    // The chip row is hidden from the start when editing or when a category was preset.
    var quickOptionChosen by remember(existingTransaction, initialCategory) {
        mutableStateOf(existingTransaction != null || initialCategory != null)
    }
    // This is set only by tapping a chip. When the row starts hidden it stays null, so no "Quick
    // pick" summary or "Change" button appears.
    var selectedQuickOption by remember(existingTransaction, initialCategory) { mutableStateOf<TransactionQuickOption?>(null) }
    var selectedLoanId by remember(existingTransaction) { mutableStateOf(existingTransaction?.loanId) }
    // Loan tagging starts on only when the edited transaction already carries a loan id.
    var isLoanPayment by remember(existingTransaction) { mutableStateOf(existingTransaction?.loanId != null) }
    var dateEpochDay by remember(existingTransaction) {
        mutableLongStateOf(existingTransaction?.dateEpochDay ?: AppDate.todayEpochDay())
    }
    var notes by remember(existingTransaction) { mutableStateOf(existingTransaction?.notes ?: "") }
    var receiptUriString by remember(existingTransaction) { mutableStateOf(existingTransaction?.receiptUri) }
    var showDatePicker by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // This runs again each time a different draft arrives. It overwrites type (always EXPENSE),
    // title, amount, category, date, notes and receipt URI, but leaves payee alone, and the
    // scanned merchant goes into the title. A null draft changes nothing, so fields filled from an
    // earlier draft stay.
    LaunchedEffect(receiptScanDraft) {
        if (receiptScanDraft != null) {
            type = TransactionType.EXPENSE
            title = receiptScanDraft.scanResult.merchant
            amountText = String.format(Locale.US, "%.2f", receiptScanDraft.scanResult.amountCents / 100.0)
            category = receiptScanDraft.scanResult.category
            dateEpochDay = receiptScanDraft.scanResult.dateEpochDay
            notes = receiptScanDraft.scanResult.notes
            receiptUriString = receiptScanDraft.imageUri
            errorMsg = null
        }
    }

    // The permission is read once when the screen is composed and later updated only from the
    // request result. After a grant the user has to tap "Take Picture" again, because the result
    // does not open the camera.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> hasCameraPermission = isGranted }

    // A null URI means the picker was dismissed. If decoding gives no bitmap, nothing is scanned
    // and no error is shown, unlike the camera path.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            decodeBitmapFromUri(context, uri)?.let { bitmap ->
                onScanReceiptBitmap(bitmap, AppDate.todayIsoDate())
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (isEditMode) "Edit Transaction" else "Log Transaction",
                        fontWeight = FontWeight.Black
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            onClearScanDraft()
                            onBack()
                        },
                        modifier = Modifier.semantics { contentDescription = "Back" }
                    ) {
                        // No description is set on the icon because the button's semantics already
                        // say "Back".
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundDeep)
            )
        }
    ) { padding ->
        val cameraLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicturePreview()
        ) { bitmap ->
            if (bitmap != null) {
                onScanReceiptBitmap(bitmap, AppDate.todayIsoDate())
            } else {
                errorMsg = "Camera capture was cancelled."
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Scanning is offered only when creating a transaction, never when editing.
            if (!isEditMode) {
                Button(
                    onClick = { showScanOptions = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .semantics { contentDescription = "Scan Screenshot or Photo with AI OCR" },
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryCyan)
                ) {
                    Icon(Icons.Default.Camera, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Scan Screenshot / Photo with Local AI OCR", color = Color.Black, fontWeight = FontWeight.Bold)
                }

                if (showScanOptions) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Button(
                            onClick = {
                                if (hasCameraPermission) cameraLauncher.launch()
                                else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = SurfaceCard)
                        ) {
                            Icon(Icons.Default.CameraAlt, null)
                            Spacer(Modifier.width(8.dp))
                            Text("Take Picture")
                        }
                        Button(
                            onClick = {
                                photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = SurfaceCard)
                        ) {
                            Icon(Icons.Default.Image, null)
                            Spacer(Modifier.width(8.dp))
                            Text("Photo Gallery")
                        }
                    }
                }
            }

            if (isScanning) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PrimaryCyanSoft, RoundedCornerShape(12.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = PrimaryCyan)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Decoding receipt corners and extracting merchant details...",
                        color = PrimaryCyan,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // This card shows the values as scanned. Edits made to the fields below do not change
            // it.
            if (receiptScanDraft != null) {
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1B5E20).copy(alpha = 0.4f)),
                    border = androidx.compose.foundation.BorderStroke(1.dp, SuccessGreen)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "🚀 AI Draft Recognised (Offline Educational Heuristic)",
                            color = SuccessGreen,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth()
                        )

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("AI PICKED MERCHANT", color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(receiptScanDraft.scanResult.merchant, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text("OCR AMOUNT", color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    String.format(Locale.US, "\$%.2f", receiptScanDraft.scanResult.amountCents / 100.0),
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("AUTO-DETECTED CATEGORY", color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(receiptScanDraft.scanResult.category.displayName, color = PrimaryCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text("INFERRED LOCAL DATE", color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(AppDate.formatEpochDay(receiptScanDraft.scanResult.dateEpochDay), color = Color.White, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }

            if (errorMsg != null) {
                Text("❌ $errorMsg", color = ErrorRed, fontSize = 13.sp)
            }

            // Tapping a chip sets type, title and category, then hides the row. Payee and amount
            // are left as they were.
            if (!isEditMode && !quickOptionChosen) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    (quickExpenseOptions + quickIncomeOptions).forEach { option ->
                        FilterChip(
                            selected = selectedQuickOption == option,
                            onClick = {
                                selectedQuickOption = option
                                type = option.type
                                title = option.title
                                category = option.category
                                quickOptionChosen = true
                            },
                            label = { Text(option.label) }
                        )
                    }
                }
            } else {
                selectedQuickOption?.let { option ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Quick pick: ${option.label}", color = TextMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { quickOptionChosen = false }) {
                            Text("Change", color = PrimaryCyan, fontSize = 12.sp)
                        }
                    }
                }
            }

            OutlinedTextField(
                value = payee,
                onValueChange = { payee = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Payee or Merchant" },
                label = { Text("Payee / Receiver (Merchant)") },
                singleLine = true
            )

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Transaction Name" },
                label = { Text("Transaction Name (Description) *") },
                singleLine = true,
                placeholder = { Text("e.g. Weekly Grocery Stop") }
            )

            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Amount" },
                label = { Text("Amount (Total USD $) *") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                placeholder = { Text("e.g. 85.50") }
            )

            var expandedCat by remember { mutableStateOf(false) }

            ExposedDropdownMenuBox(
                expanded = expandedCat,
                onExpandedChange = { expandedCat = !expandedCat }
            ) {
                OutlinedTextField(
                    value = category.displayName,
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor()
                        .semantics { contentDescription = "Category Selector" },
                    label = { Text("Category Classification *") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedCat) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedLabelColor = Color.Gray,
                        unfocusedLabelColor = Color.Gray
                    )
                )
                DropdownMenu(expanded = expandedCat, onDismissRequest = { expandedCat = false }) {
                    // Every category is listed whatever the transaction type is.
                    ExpenseCategory.entries.forEach { cat ->
                        DropdownMenuItem(
                            text = { Text(cat.displayName, color = Color.White) },
                            onClick = {
                                category = cat
                                expandedCat = false
                            }
                        )
                    }
                }
            }

            OutlinedTextField(
                value = AppDate.formatEpochDay(dateEpochDay),
                onValueChange = {},
                readOnly = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Transaction Date" },
                label = { Text("Transaction Date (YYYY-MM-DD) *") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { showDatePicker = true }) {
                        Icon(Icons.Default.CalendarMonth, contentDescription = "Select Transaction Date")
                    }
                }
            )

            Card(
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceCard),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Tag as Loan Payment", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(
                            "Allocate payment to loans above APR on the Top of the Funnel.",
                            color = TextMuted,
                            fontSize = 12.sp
                        )
                    }
                    Switch(
                        checked = isLoanPayment,
                        onCheckedChange = {
                            isLoanPayment = it
                            if (it) {
                                // Turning the switch on forces the category to LOAN_PAYMENT.
                                // Turning it off leaves the category as it was.
                                category = ExpenseCategory.LOAN_PAYMENT
                            }
                        },
                        colors = SwitchDefaults.colors(checkedThumbColor = PrimaryCyan, checkedTrackColor = PrimaryCyan.copy(alpha = 0.5f))
                    )
                }
            }

            // The chosen loan id survives toggling the switch off and on. It is only sent on save
            // while the switch is on and the type is EXPENSE.
            if (isLoanPayment) {
                var expandedLoan by remember { mutableStateOf(false) }
                // The placeholder shows when no loan is chosen, or when the chosen id is not in
                // the current list.
                val selectedLoanName = loans.find { it.id == selectedLoanId }?.name ?: "Choose a Loan Account"

                ExposedDropdownMenuBox(
                    expanded = expandedLoan,
                    onExpandedChange = { expandedLoan = !expandedLoan }
                ) {
                    OutlinedTextField(
                        value = selectedLoanName,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor()
                            .semantics { contentDescription = "Select Linked Loan" },
                        label = { Text("Target Debt Loan Account *") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedLoan) },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedLabelColor = PrimaryCyan,
                            unfocusedLabelColor = PrimaryCyan
                        )
                    )
                    DropdownMenu(expanded = expandedLoan, onDismissRequest = { expandedLoan = false }) {
                        loans.forEach { loan ->
                            DropdownMenuItem(
                                text = { Text(loan.name, color = Color.White) },
                                onClick = {
                                    selectedLoanId = loan.id
                                    expandedLoan = false
                                }
                            )
                        }
                        // With no loans this item only closes the menu, so the loan check at save
                        // keeps failing until a loan exists.
                        if (loans.isEmpty()) {
                            DropdownMenuItem(
                                text = { Text("No loans found in system", color = ErrorRed) },
                                onClick = { expandedLoan = false }
                            )
                        }
                    }
                }
            }

            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Secondary Notes / Instruction Details") },
                maxLines = 3
            )

            // Checks run in this order: title, payee, loan link, then amount. Only the first
            // failure is shown, and the amount is parsed only after the text checks pass.
            Button(
                onClick = {
                    val trimmedTitle = title.trim()
                    val trimmedMerchant = payee.trim()

                    if (trimmedTitle.isBlank()) {
                        errorMsg = "Please provide a descriptive name for the transaction."
                    } else if (trimmedMerchant.isBlank()) {
                        errorMsg = "Merchant / Payee is a required field."
                    } else if (type == TransactionType.EXPENSE && isLoanPayment && selectedLoanId == null) {
                        errorMsg = "Please select a linked loan account when tagging a loan payment."
                    } else {
                        // A missing, empty or unparseable amount counts as 0.0 and is rejected by
                        // the check below. The field filter lets several dots through, so text
                        // such as "1.2.3" ends up here too. For example, "85.50" gives 8550.0
                        // before conversion.
                        val amountCents = (amountText.toDoubleOrNull() ?: 0.0) * 100.0
                        if (amountCents <= 0.0) {
                            errorMsg = "Transaction amount must be strictly greater than zero."
                        } else {
                            // Arguments follow the callback's parameter order: id (null when
                            // creating), title, cents, type, category, date, payee, notes, loan
                            // id, receipt URI.
                            onSaveTransaction(
                                existingTransaction?.id,
                                trimmedTitle,
                                amountCents.toLong(),
                                type,
                                category,
                                dateEpochDay,
                                trimmedMerchant,
                                notes.trim(),
                                if (type == TransactionType.EXPENSE && isLoanPayment) selectedLoanId else null,
                                receiptUriString
                            )
                            // In edit mode the screen closes after saving. In create mode only
                            // title, payee, amount and error are cleared. Type, category, date,
                            // notes, loan selection, receipt URI and the quick pick are kept for
                            // the next entry.
                            if (existingTransaction != null) {
                                onBack()
                            } else {
                                title = ""
                                payee = ""
                                amountText = ""
                                errorMsg = null
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .semantics {
                        contentDescription = if (existingTransaction == null) "Save New Transaction Button" else "Update Transaction Button"
                    },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryCyan),
                shape = RoundedCornerShape(8.dp)
            ) {
                Icon(if (existingTransaction != null) Icons.Default.Edit else Icons.Default.DoneAll, null)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (existingTransaction != null) "SAVE CHANGES" else "SAVE LOGGED TRANSACTION",
                    color = Color.Black,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }

    // The dialog opens on the current form date, and only a confirmed selection changes it.
    if (showDatePicker) {
        AppDatePickerDialog(
            dateEpochDay,
            onDismiss = { showDatePicker = false },
            onDateSelected = { selectedEpochDay ->
                dateEpochDay = selectedEpochDay
                showDatePicker = false
            }
        )
    }
}
